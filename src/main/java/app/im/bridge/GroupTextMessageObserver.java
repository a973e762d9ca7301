/*
 * Checks that the observed argument is a TeamMessage and, when a group message listener is set,
 * forwards its text with the team id as hex.
 */
package app.im.bridge;

import am.b.d.team.TeamMessage;
import app.emoji.panel.EmoticonText;

import java.util.Observable;
import java.util.Observer;

/**
 * Passes a received group text to the group message listener.
 */
final class GroupTextMessageObserver implements Observer {
    @Override
    public final void update(Observable o, Object arg) {
        if (!(arg instanceof TeamMessage)) {
            EmoticonText.logError();
        } else if (GroupManager.groupMessageListener != null) {
            TeamMessage msg = (TeamMessage) arg;
            // rawContent is passed unchanged as the text; a teamId of 255 becomes the group id
            // "ff".
            GroupManager.groupMessageListener.onReceiveText(msg.rawContent, Long.toHexString(msg.teamId), msg.senderId, msg.sendTime);
        }
    }
}
