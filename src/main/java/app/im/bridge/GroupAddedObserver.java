package app.im.bridge;

import am.b.d.team.TeamMessage;
import app.emoji.panel.EmoticonText;

import java.util.Observable;
import java.util.Observer;

/**
 * Tells the group events listener that the current user was added to the group.
 */
final class GroupAddedObserver implements Observer {
    @Override
    public final void update(Observable o, Object arg) {
        // Any other argument type is only logged, and the listener is not called.
        if (!(arg instanceof TeamMessage)) {
            EmoticonText.logError();
        } else if (GroupManager.groupEventsListener != null) {
            TeamMessage msg = (TeamMessage) arg;
            // Group ids go out as unsigned lowercase hex, e.g. teamId 255 becomes "ff".
            GroupManager.groupEventsListener.onAddedToGroup(Long.toHexString(msg.teamId), msg.sendTime);
        }
    }
}
