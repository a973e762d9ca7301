package app.im.bridge;

import am.b.d.team.TeamMessage;
import app.emoji.panel.EmoticonText;

import imsdk.data.group.IMSDKGroup;

import java.util.Observable;
import java.util.Observer;

/**
 * Tells the group events listener the group's member list after a member joined or left.
 */
final class GroupMemberChangeObserver implements Observer {
    @Override
    public final void update(Observable o, Object arg) {
        if (!(arg instanceof TeamMessage)) {
            EmoticonText.logError();
        } else if (GroupManager.groupEventsListener != null) {
            TeamMessage msg = (TeamMessage) arg;
            String groupId = Long.toHexString(msg.teamId);
            // Members come from IMSDKGroup's group info, not from the message, so the list is
            // whatever that holds when the notice arrives.
            GroupManager.groupEventsListener.onGroupMemberUpdated(IMSDKGroup.getGroupInfo(groupId).getMemberList(), groupId, msg.sendTime);
        }
    }
}
