package app.im.bridge;

import am.b.d.team.TeamMessage;
import app.im.util.log.ErrorDescription;

import imsdk.data.group.IMSDKGroup;

import java.util.Observable;
import java.util.Observer;

/**
 * Every malformed message is logged and dropped, whether it has the wrong type, sender, zero team
 * id, bad hex id or zero send time. Nothing is checked while no group listener is set. This
 * observer passes the group name, not the custom info.
 */
final class CustomGroupInfoObserver implements Observer {
    public final void update(Observable parent, Object obj) {
        if (!(obj instanceof TeamMessage)) {
            ErrorDescription.logError();
        } else if (GroupManager.groupEventsListener != null) {
            TeamMessage teamMessage = (TeamMessage) obj;
            if (teamMessage.type != TeamMessage.MessageType.IMSDKGroupInfoUpdate) {
                ErrorDescription.logError();
            } else if (!RecordSendHandler.checkUserId(teamMessage.senderId)) {
                ErrorDescription.logError();
            } else if (teamMessage.teamId == 0) {
                ErrorDescription.logError();
            } else {
                // Group ids are the hex form of teamId, for example 255 becomes "ff".
                String toHexString = Long.toHexString(teamMessage.teamId);
                if (!RecordSendHandler.checkGroupId(toHexString)) {
                    ErrorDescription.logError();
                } else if (teamMessage.sendTime == 0) {
                    ErrorDescription.logError();
                } else {
                    GroupManager.groupEventsListener.onCustomGroupInfoUpdated(IMSDKGroup.getGroupInfo(toHexString).getGroupName(), toHexString, teamMessage.sendTime);
                }
            }
        }
    }
}
