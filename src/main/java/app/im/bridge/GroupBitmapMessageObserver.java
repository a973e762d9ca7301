package app.im.bridge;

import am.b.d.team.TeamMessage;
import app.emoji.panel.EmoticonText;

import java.util.Observable;
import java.util.Observer;

/**
 * Tells the group message listener that a member's picture has come, before its image is loaded.
 */
final class GroupBitmapMessageObserver implements Observer {
    @Override
    public final void update(Observable o, Object arg) {
        // A wrong argument type is only logged. A null listener drops the event without logging.
        if (!(arg instanceof TeamMessage)) {
            EmoticonText.logError();
        } else if (GroupManager.groupMessageListener != null) {
            TeamMessage msg = (TeamMessage) arg;
            // Team id and message id are both unsigned lowercase hex, e.g. msgId 4096 becomes
            // "1000".
            GroupManager.groupMessageListener.onReceiveBitmapMessage(Long.toHexString(msg.teamId), msg.senderId, Long.toHexString(msg.msgId), msg.sendTime);
        }
    }
}
