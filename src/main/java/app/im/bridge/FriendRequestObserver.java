package app.im.bridge;

import app.message.user.UserMessage;
import app.emoji.panel.EmoticonText;

import java.util.Observable;
import java.util.Observer;

/**
 * Payloads that are not a UserMessage are logged and dropped. Otherwise the sender, the reason and
 * the send time go to the listener.
 */
final class FriendRequestObserver implements Observer {
    public final void update(Observable o, Object arg) {
        if (!(arg instanceof UserMessage)) {
            EmoticonText.logError();
            return;
        }
        if (UsersRelations.listener != null) {
            UserMessage userMessage = (UserMessage) arg;
            UsersRelations.listener.onReceiveFriendRequest(userMessage.senderId, userMessage.rawContent, userMessage.sendTime);
        }
    }
}
