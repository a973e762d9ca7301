package app.im.bridge;

import am.b.d.team.TeamMessage;
import app.im.util.log.ErrorDescription;

import imsdk.data.group.IMSDKGroup;

import java.util.Observable;
import java.util.Observer;

/**
 * Same validation chain as CustomGroupInfoObserver, but this one passes the custom group info
 * instead of the name.
 */
final class GroupInfoUpdateObserver implements Observer {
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
                    GroupManager.groupEventsListener.onCustomGroupInfoUpdated(IMSDKGroup.getGroupInfo(toHexString).getCustomGroupInfo(), toHexString, teamMessage.sendTime);
                }
            }
        }
    }
}
