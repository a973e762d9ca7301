package app.im.bridge;

import app.message.user.UserMessage;
import app.im.util.log.ErrorDescription;

import java.util.Observable;
import java.util.Observer;

/**
 * Payloads that are not a UserMessage are logged and dropped. Otherwise the reason, the sender and
 * the send time go to the listener.
 */
final class FriendRequestObserver implements Observer {
    public final void update(Observable parent, Object obj) {
        if (!(obj instanceof UserMessage)) {
            ErrorDescription.logError();
            return;
        }
        if (UsersRelations.listener != null) {
            UserMessage userMessage = (UserMessage) obj;
            UsersRelations.listener.onReceiveFriendRequest(userMessage.rawContent, userMessage.senderId, userMessage.sendTime);
        }
    }
}
