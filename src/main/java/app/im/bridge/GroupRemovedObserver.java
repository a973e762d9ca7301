package app.im.bridge;

import app.message.user.UserMessage;
import app.emoji.panel.EmoticonText;

import java.util.Observable;
import java.util.Observer;

/**
 * Tells the group events listener that the current user was removed from a group; the argument is
 * the owner's notice, whose sender is the owner.
 */
final class GroupRemovedObserver implements Observer {
    @Override
    public final void update(Observable o, Object arg) {
        if (!(arg instanceof UserMessage)) {
            EmoticonText.logError();
        } else if (GroupManager.groupEventsListener != null) {
            UserMessage msg = (UserMessage) arg;
            // Unlike the team observers, the group id is the conversation id as given, not a
            // teamId converted to hex.
            GroupManager.groupEventsListener.onRemovedFromGroup(msg.getConversationId(), msg.senderId, msg.sendTime);
        }
    }
}
