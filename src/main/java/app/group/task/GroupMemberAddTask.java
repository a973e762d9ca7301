/*
 * Adds a member to a group, or removes one when removing is set, in three steps dispatched by
 * runStep: resolve the custom user id, send TeamMemberAdd or TeamRemoveMember for the resolved
 * uid, then send notices. Step 3 sends a personal notice to the member and a team message to the
 * group. The noticeAck and memberAck flags join their callbacks, so whichever answers second calls
 * retryNext. Both a reply and an error count as an answer.
 */
package app.group.task;

import app.download.BaseAction;
import app.im.bridge.ImSessionManager;
import app.im.bridge.RecordSendHandler;
import app.im.message.SendTeamMsgCmd;
import app.im.message.SendUserMsgCmd;
import app.message.user.UserMessage;
import app.user.UserInfoManager;
import am.b.a.team.TeamMemberAdd;
import am.b.a.team.TeamRemoveMember;
import am.b.d.team.TeamMessage;

public class GroupMemberAddTask extends BaseAction {

    public long groupId;
    /**
     * The member's custom user id; it is resolved to memberUid in step 2.
     */
    public String customUserId = "";
    private long memberUid;
    /**
     * Selects removal over addition in step 2 and the removed rather than added message types in
     * step 3.
     */
    public boolean removing = false;

    // Set by the notice callbacks of step 3.
    boolean noticeAck = false;
    boolean memberAck = false;

    public GroupMemberAddTask() {
        this.maxRetryCount = 3;
    }

    private void resolveMember() {
        this.resolveName(this.customUserId);
    }

    private void addOrRemoveMember() {
        // A zero uid fails the task before any team request is sent.
        this.memberUid = UserInfoManager.getInstance().getIdByName(this.customUserId);
        if (this.memberUid == 0) {
            this.failWithSdkError();
            return;
        }

        if (this.removing) {
            TeamRemoveMember action = new TeamRemoveMember();
            action.jsonRecvCallback = new MemberAddSuccessCallback(this);
            action.resultCallback = new MemberAddErrorCallback(this);
            action.teamId = this.groupId;
            action.userId = this.memberUid;
            action.send();
        } else {
            TeamMemberAdd action = new TeamMemberAdd();
            action.jsonRecvCallback = new MemberAddSuccessCallback(this);
            action.resultCallback = new MemberAddErrorCallback(this);
            action.teamId = this.groupId;
            action.userId = this.memberUid;
            action.send();
        }
    }

    private void sendNotices() {
        // For the current user the group entry is dropped locally instead of sending a personal
        // notice, which counts as answered.
        if (this.memberUid == ImSessionManager.getInstance().getUserId()) {
            // No user notice when the member is the current user.
            ImSessionManager.getInstance().removeTeam(this.groupId);
            this.noticeAck = true;
        } else {
            SendUserMsgCmd notice = new SendUserMsgCmd();
            notice.jsonRecvCallback = new UserNoticeAckCallback(this);
            notice.resultCallback = new UserNoticeAckCallback(this);
            notice.userId = this.memberUid;
            notice.msgType = this.removing ? UserMessage.MessageType.IMSDKGroupNoticeBeRemoved : UserMessage.MessageType.IMSDKGroupNoticeBeAdded;
            // The group id goes as lower-case hex without a prefix; for example, groupId 255 is
            // sent as "ff".
            notice.content = Long.toHexString(this.groupId);
            notice.send();
        }
        // The team message is sent in both branches; when the member is the current user noticeAck
        // is already true, so this message's answer alone triggers retryNext.
        SendTeamMsgCmd cmd = new SendTeamMsgCmd();
        cmd.jsonRecvCallback = new MemberAckCallback(this);
        cmd.resultCallback = new MemberAckCallback(this);
        cmd.teamId = this.groupId;
        cmd.content = this.customUserId;
        cmd.msgType = this.removing ? TeamMessage.MessageType.IMSDKGroupUserRemoved : TeamMessage.MessageType.IMSDKGroupNewUser;
        cmd.send();
    }

    @Override
    public void runStep(int step) {
        switch(step) {
            case 1:
                this.resolveMember();
                break;
            case 2:
                this.addOrRemoveMember();
                break;
            case 3:
                this.sendNotices();
                break;
        }
    }

    @Override
    public void onFailed(String message) {
        
    }

    @Override
    public void start() {
        if (!RecordSendHandler.checkUserId(this.customUserId)) {
            this.failWithSdkError();
            return;
        }
        // Only zero is rejected; groupId is supplied directly, not parsed from text.
        if (this.groupId == 0) {
            this.failWithSdkError();
        }
    }

    @Override
    public void onDone() {

    }

    @Override
    public void onPrepare() {

    }

}
