/*
 * Changes a group's name and/or notice in two steps dispatched by runStep. Step 1 sends
 * TeamSetInfo when at least one value differs from the cached TeamInfo, and step 2 sends an
 * IMSDKGroupInfoUpdate team message. start parses the hex groupIdText into groupId, which both
 * steps read, and rejects a request with neither value set.
 */
package app.group.task;

import app.download.BaseAction;
import app.im.bridge.RecordSendHandler;
import app.im.message.SendTeamMsgCmd;
import app.storage.CodecUtils;
import am.b.a.team.TeamSetInfo;
import am.b.d.team.TeamMessage;
import im.team.info.GroupInfoCache;
import im.team.info.TeamInfo;

public class GroupInfoUpdateTask extends BaseAction {

    public String groupIdText;
    private long groupId;
    public String newName;
    public String newNotice;

    public GroupInfoUpdateTask() {
        this.maxRetryCount = 2;
    }

    @Override
    public void onPrepare() {
        
    }

    private void commitInfo() {
        TeamInfo info = GroupInfoCache.getInstance().getTeamInfo(this.groupId);
        // A null field means leave it unchanged; a commit happens if any non-null field differs.
        // Example: newName "A" with cached name "A" and newNotice null gives nothing to commit,
        // and the task ends with that error.
        boolean wouldCommit = false;
        if (this.newName != null) {
            if (!this.newName.equals(info.name)) {
                wouldCommit = true;
            }
        }
        if (this.newNotice != null) {
            if (!this.newNotice.equals(info.extInfo)) {
                wouldCommit = true;
            }
        }
        if (!wouldCommit) {
            this.finishWithError("nothing to commit");
            return;
        }

        TeamSetInfo set = new TeamSetInfo();
        set.teamId = this.groupId;
        // Both fields are sent as they stand, so a null one reaches TeamSetInfo as null.
        set.teamName = this.newName;
        set.exInfo = this.newNotice;
        set.jsonRecvCallback = new InfoSetSuccessCallback(this);
        set.resultCallback = new InfoSetErrorCallback(this);
        set.send();
    }

    private void sendUpdateNotice() {
        SendTeamMsgCmd cmd = new SendTeamMsgCmd();
        cmd.msgType = TeamMessage.MessageType.IMSDKGroupInfoUpdate;
        cmd.teamId = this.groupId;
        cmd.jsonRecvCallback = new InfoSetSuccessCallback(this);
        cmd.resultCallback = new InfoSetErrorCallback(this);
        cmd.send();
    }

    @Override
    public void runStep(int step) {
        switch(step) {
            case 1:
                this.commitInfo();
                break;
            case 2:
                this.sendUpdateNotice();
                break;
        }
    }

    @Override
    public void onFailed(String message) {
        
    }

    @Override
    public void start() {
        if (!RecordSendHandler.checkGroupId(this.groupIdText)) {
            this.failWithSdkError();
            return;
        }
        if (this.newName == null && this.newNotice == null) {
            this.failWithSdkError();
            return;
        }
        this.groupId = CodecUtils.parseHexLong(this.groupIdText);
        if (this.groupId == 0) {
            this.failWithSdkError();
        }
    }

    @Override
    public void onDone() {
        
    }

}
