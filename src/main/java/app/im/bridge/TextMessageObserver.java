/*
 * Turns a Normal UserMessage notification into onReceiveText callbacks on both ImClient's text
 * listener and its general listener, passing raw content, sender and send time. Only messages
 * flagged outgoing pass, and only while logged in. The session uid and the message's peer uid must
 * both be nonzero and equal. Anything else is logged and dropped, except the logged-out case,
 * which drops the message silently.
 */
package app.im.bridge;

import app.message.user.UserMessage;
import app.emoji.panel.EmoticonText;

import imsdk.data.IMMyself;

import java.util.Observable;
import java.util.Observer;

final class TextMessageObserver implements Observer {
    TextMessageObserver() {
    }

    @Override
    public final void update(Observable o, Object arg) {
        if (!(arg instanceof UserMessage)) {
            EmoticonText.logError();
            return;
        }
        UserMessage userMsg = (UserMessage) arg;
        if (!userMsg.outgoing) {
            EmoticonText.logError();
        } else if (userMsg.type != UserMessage.MessageType.Normal) {
            EmoticonText.logError();
        } else if (ImClient.getLoginStatus() == IMMyself.LoginStatus.Logined) {
            if (ImSessionManager.getInstance().getUserId() == 0) {
                EmoticonText.logError();
            } else if (userMsg.getPeerUid() == 0) {
                EmoticonText.logError();
            } else if (userMsg.getPeerUid() != ImSessionManager.getInstance().getUserId()) {
                System.out.println("userMsg.getToUID():" + userMsg.getPeerUid());
                System.out.println("IMPrivateMyself.getInstance().getUID():" + ImSessionManager.getInstance().getUserId());
                EmoticonText.logError();
            } else {
                if (ImClient.sOnReceiveTextListener != null) {
                    ImClient.sOnReceiveTextListener.onReceiveText(userMsg.rawContent, userMsg.senderId, userMsg.sendTime);
                }
                if (ImClient.sListener != null) {
                    ImClient.sListener.onReceiveText(userMsg.rawContent, userMsg.senderId, userMsg.sendTime);
                }
            }
        }
    }
}
