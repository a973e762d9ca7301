package app.im.bridge;

import am.b.d.team.TeamMessage;
import app.emoji.panel.EmoticonText;

import java.util.Observable;
import java.util.Observer;

/**
 * Passes the download progress of a member's picture, kept in its JSON content, to the group
 * message listener.
 */
final class GroupBitmapProgressObserver implements Observer {
    @Override
    public final void update(Observable o, Object arg) {
        if (!(arg instanceof TeamMessage)) {
            EmoticonText.logError();
        } else if (GroupManager.groupMessageListener != null) {
            TeamMessage msg = (TeamMessage) arg;
            // optDouble gives NaN when "progress" is absent or not numeric, and that NaN is passed
            // on unchecked.
            GroupManager.groupMessageListener.onReceiveBitmapProgress(msg.getJsonContent().optDouble("progress"), Long.toHexString(msg.teamId), msg.senderId, msg.sendTime);
        }
    }
}
