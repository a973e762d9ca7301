/*
 * Forwards a well-formed group-info-update TeamMessage to GroupManager's group events listener,
 * along with the group's custom info from IMSDKGroup. Malformed payloads are logged through
 * EmoticonText.logError and dropped.
 */
package app.im.bridge;

import am.b.d.team.TeamMessage;
import app.emoji.panel.EmoticonText;

import imsdk.data.group.IMSDKGroup;

import java.util.Observable;
import java.util.Observer;

final class GroupInfoUpdateObserver implements Observer {
    public final void update(Observable o, Object arg) {
        if (!(arg instanceof TeamMessage)) {
            EmoticonText.logError();
        } else if (GroupManager.groupEventsListener != null) {
            TeamMessage teamMessage = (TeamMessage) arg;
            if (teamMessage.type != TeamMessage.MessageType.IMSDKGroupInfoUpdate) {
                EmoticonText.logError();
            } else if (!RecordSendHandler.checkUserId(teamMessage.senderId)) {
                EmoticonText.logError();
            } else if (teamMessage.teamId == 0) {
                EmoticonText.logError();
            } else {
                // The numeric team id becomes a lowercase hex string, so 255 gives "ff". Zero was
                // already rejected above.
                String groupId = Long.toHexString(teamMessage.teamId);
                if (!RecordSendHandler.checkGroupId(groupId)) {
                    EmoticonText.logError();
                } else if (teamMessage.sendTime == 0) {
                    EmoticonText.logError();
                } else {
                    // The custom info is looked up at delivery time rather than taken from the
                    // message.
                    GroupManager.groupEventsListener.onCustomGroupInfoUpdated(groupId, IMSDKGroup.getGroupInfo(groupId).getCustomGroupInfo(), teamMessage.sendTime);
                }
            }
        }
    }
}
