/*
 * Deletes a group in two steps dispatched by runStep. Step 1 notifies members with an
 * IMSDKGroupDeleted team message, skipped when the only member is the current user. Step 2 sends
 * TeamDelete for groupId. Both requests report through DeleteSuccessCallback and
 * DeleteErrorCallback, and start requires a positive id and that the session reports groups as
 * ready.
 */
package app.group.task;

import app.download.BaseAction;
import app.im.bridge.ImSessionManager;
import app.im.bridge.RecordSendHandler;
import app.im.message.SendTeamMsgCmd;
import am.b.a.team.TeamDelete;
import am.b.d.team.TeamMessage;
import im.team.info.GroupInfoCache;

import imsdk.data.IMMyself;
import imsdk.data.group.IMGroupInfo;

public class GroupDeleteTask extends BaseAction {

    public long groupId;

    public GroupDeleteTask() {
        this.maxRetryCount = 2;
    }

    @Override
    public void start() {
        if (this.groupId <= 0) {
            this.failWithSdkError();
            return;
        }
        if (!ImSessionManager.getInstance().isGroupsReady()) {
            this.failWithSdkError();
            return;
        }
    }

    private void sendDeleteNotice() {
        IMGroupInfo groupInfo = GroupInfoCache.getInstance().getGroupInfo(this.groupId);

        // An empty cached member list fails the task rather than deleting.
        if (groupInfo.getMemberList().size() <= 0) {
            this.failWithSdkError();
            return;
        }

        // A single member must be the current user's own valid id; then no notice is sent and
        // control goes back through retryNext, and any other sole member fails the task.
        if (groupInfo.getMemberList().size() == 1) {
            String soleMemberId = groupInfo.getMemberList().get(0);
            if (!RecordSendHandler.checkUserId(soleMemberId)) {
                this.failWithSdkError();
                return;
            }
            if (!soleMemberId.equals(IMMyself.getCustomUserID())) {
                this.failWithSdkError();
                return;
            }
            this.retryNext();
            return;
        }
        SendTeamMsgCmd cmd = new SendTeamMsgCmd();
        cmd.jsonRecvCallback = new DeleteSuccessCallback(this);
        cmd.resultCallback = new DeleteErrorCallback(this);
        cmd.msgType = TeamMessage.MessageType.IMSDKGroupDeleted;
        cmd.teamId = this.groupId;
        cmd.send();
    }

    private void deleteTeam() {
        System.out.println("step2");
        TeamDelete action = new TeamDelete();
        action.jsonRecvCallback = new DeleteSuccessCallback(this);
        action.resultCallback = new DeleteErrorCallback(this);
        action.teamId = this.groupId;
        action.send();
    }

    @Override
    public void runStep(int step) {
        switch(step) {
            case 1:
                this.sendDeleteNotice();
                break;
            case 2:
                this.deleteTeam();
                break;
        }
    }

}
