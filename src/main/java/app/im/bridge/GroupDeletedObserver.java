/*
 * Checks that the observed argument is a TeamMessage and, when a group events listener is set,
 * forwards the deletion with the team id as hex.
 */
package app.im.bridge;

import am.b.d.team.TeamMessage;
import app.emoji.panel.EmoticonText;

import java.util.Observable;
import java.util.Observer;

/**
 * Tells the group events listener that the sender deleted the group.
 */
final class GroupDeletedObserver implements Observer {
    @Override
    public final void update(Observable o, Object arg) {
        // Any other argument is only logged; with no listener set, the notice is dropped.
        if (!(arg instanceof TeamMessage)) {
            EmoticonText.logError();
        } else if (GroupManager.groupEventsListener != null) {
            TeamMessage msg = (TeamMessage) arg;
            GroupManager.groupEventsListener.onGroupDeletedByUser(Long.toHexString(msg.teamId), msg.senderId, msg.sendTime);
        }
    }
}
