/*
 * Turns a photo UserMessage notification into onReceiveBitmapMessage callbacks on both the bitmap
 * listener and the general listener held by ImClient. Only messages flagged outgoing and typed
 * Photo pass, and only while logged in. The session uid and the message's peer uid must both be
 * nonzero and equal. The message id is passed on as hex, together with sender and send time.
 */
package app.im.bridge;

import app.message.user.UserMessage;
import app.emoji.panel.EmoticonText;

import imsdk.data.IMMyself;

import java.util.Observable;
import java.util.Observer;

final class BitmapMessageObserver implements Observer {
    BitmapMessageObserver() {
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
        } else if (userMsg.type != UserMessage.MessageType.Photo) {
            EmoticonText.logError();
        } else if (ImClient.getLoginStatus() == IMMyself.LoginStatus.Logined) {
            // A zero session uid or zero peer uid is rejected, as is any mismatch between
            // them.
            if (ImSessionManager.getInstance().getUserId() == 0) {
                EmoticonText.logError();
            } else if (userMsg.getPeerUid() == 0) {
                EmoticonText.logError();
            } else if (userMsg.getPeerUid() != ImSessionManager.getInstance().getUserId()) {
                EmoticonText.logError();
            } else {
                // Each listener that is set gets the same call, the bitmap-specific one first. The
                // id is converted with Long.toHexString, so a msgId of 4096 is delivered as
                // "1000".
                if (ImClient.sOnReceiveBitmapListener != null) {
                    ImClient.sOnReceiveBitmapListener.onReceiveBitmapMessage(Long.toHexString(userMsg.msgId), userMsg.senderId, userMsg.sendTime);
                }
                if (ImClient.sListener != null) {
                    ImClient.sListener.onReceiveBitmapMessage(Long.toHexString(userMsg.msgId), userMsg.senderId, userMsg.sendTime);
                }
            }
        }
    }
}
