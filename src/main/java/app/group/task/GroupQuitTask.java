/*
 * Makes the current session user leave a group in two steps dispatched by runStep. Step 1 sends
 * TeamRemoveMember for getSessionUid, and step 2 sends an IMSDKGroupQuit team message. Both
 * requests report through QuitRemoveSuccessCallback and QuitRemoveErrorCallback. start rejects
 * text that fails checkGroupId or parses to zero.
 */
package app.group.task;

import app.download.BaseAction;
import app.im.bridge.RecordSendHandler;
import app.im.message.SendTeamMsgCmd;
import app.storage.CodecUtils;
import am.b.a.team.TeamRemoveMember;
import am.b.d.team.TeamMessage;

public class GroupQuitTask extends BaseAction {

    /**
     * Set only by start; both steps send it as teamId.
     */
    private long groupId;
    /**
     * The group id as hex text, set by the caller; start() checks it and parses it into groupId.
     */
    public String groupIdText = "";

    public GroupQuitTask() {
        this.maxRetryCount = 2;
    }

    private void removeSelf() {
        TeamRemoveMember action = new TeamRemoveMember();
        action.jsonRecvCallback = new QuitRemoveSuccessCallback(this);
        action.resultCallback = new QuitRemoveErrorCallback(this);
        action.teamId = this.groupId;
        // The member removed is the session user from getSessionUid, not a caller-supplied id.
        action.userId = this.getSessionUid();
        action.send();
    }

    private void sendQuitNotice() {
        SendTeamMsgCmd cmd = new SendTeamMsgCmd();
        cmd.jsonRecvCallback = new QuitRemoveSuccessCallback(this);
        cmd.resultCallback = new QuitRemoveErrorCallback(this);
        cmd.msgType = TeamMessage.MessageType.IMSDKGroupQuit;
        cmd.teamId = this.groupId;
        cmd.send();
    }

    @Override
    public void start() {
        if (!RecordSendHandler.checkGroupId(this.groupIdText)) {
            this.failWithSdkError();
            return;
        }
        this.groupId = CodecUtils.parseHexLong(this.groupIdText);
        if (this.groupId == 0) {
            this.failWithSdkError();
        }
    }

    @Override
    public void runStep(int step) {
        switch(step) {
            case 1:
                this.removeSelf();
                break;
            case 2:
                this.sendQuitNotice();
                break;
        }
    }

    @Override
    public void onFailed(String message) {
        
    }

    @Override
    public void onDone() {
        
    }

    @Override
    public void onPrepare() {
        
    }

}
