/*
 * Forwards a system message notification to both ImClient's text listener and its general listener
 * as onReceiveSystemText, passing the message content and server send time. The argument must be
 * an IMSystemMessage, the session must be logged in, and the session uid must be nonzero. A wrong
 * argument type is logged; a logged-out state drops the message with no log.
 */
package app.im.bridge;

import app.emoji.panel.EmoticonText;

import imsdk.data.IMMyself;
import imsdk.data.IMSystemMessage;

import java.util.Observable;
import java.util.Observer;

final class SystemMessageObserver implements Observer {
    SystemMessageObserver() {
    }

    @Override
    public final void update(Observable o, Object arg) {
        if (!(arg instanceof IMSystemMessage)) {
            EmoticonText.logError();
        } else if (ImClient.getLoginStatus() == IMMyself.LoginStatus.Logined) {
            // A zero session uid is treated as no valid user, so the message is logged and
            // dropped.
            if (ImSessionManager.getInstance().getUserId() == 0) {
                EmoticonText.logError();
            } else {
                IMSystemMessage systemMessage = (IMSystemMessage) arg;
                // Each listener that is set gets the call, the text-specific one first, and a
                // trace line is printed to stdout before each.
                if (ImClient.sOnReceiveTextListener != null) {
                    System.out.println("onReceiveText");
                    ImClient.sOnReceiveTextListener.onReceiveSystemText(systemMessage.mContent, systemMessage.mServerSendTime);
                }
                if (ImClient.sListener != null) {
                    System.out.println("sListener onReceiveText");
                    ImClient.sListener.onReceiveSystemText(systemMessage.mContent, systemMessage.mServerSendTime);
                }
            }
        }
    }
}
