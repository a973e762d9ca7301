package app.im.bridge;

import am.b.d.team.TeamMessage;
import app.emoji.panel.EmoticonText;

import imsdk.data.group.IMSDKGroup;

import java.util.Observable;
import java.util.Observer;

/**
 * Every malformed message is logged and dropped, whether it has the wrong type, sender, zero team
 * id, bad hex id or zero send time. Nothing is checked while no group listener is set. This
 * observer passes the group name.
 */
final class CustomGroupInfoObserver implements Observer {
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
                // Group ids are the hex form of teamId, for example 255 becomes "ff".
                String groupId = Long.toHexString(teamMessage.teamId);
                if (!RecordSendHandler.checkGroupId(groupId)) {
                    EmoticonText.logError();
                } else if (teamMessage.sendTime == 0) {
                    EmoticonText.logError();
                } else {
                    GroupManager.groupEventsListener.onGroupNameUpdated(groupId, IMSDKGroup.getGroupInfo(groupId).getGroupName(), teamMessage.sendTime);
                }
            }
        }
    }
}
