/*
 * Refreshes a group's info and member list, then fills in missing member names. Step 1 sends
 * TeamGetInfo and TeamGetMembers together. Step 2 checks the group type once info has arrived and
 * asks GetUserInfo for the cid of members with no cached name. The package-private infoAck,
 * membersAck and memberIds are shared with the callback classes, and each finishOk call here or in
 * the ack callbacks first checks that the other flag is set. onDone writes memberIds into the
 * cached TeamInfo and saves it.
 */
package app.group.task;

import app.download.BaseAction;
import app.im.bridge.RecordSendHandler;
import app.storage.CodecUtils;
import app.user.UserInfoManager;
import am.b.a.team.TeamGetInfo;
import am.b.a.team.TeamGetMembers;
import am.b.a.user.GetUserInfo;
import im.team.info.GroupInfoCache;
import im.team.info.TeamInfo;

import java.util.ArrayList;

public class GroupInviteTask extends BaseAction {

    /**
     * Parsed from groupIdText in start; it must be positive.
     */
    long groupId;
    public String groupIdText = "";

    boolean infoAck = false;
    boolean membersAck = false;
    ArrayList<Long> memberIds = new ArrayList<Long>();

    public GroupInviteTask() {
        this.maxRetryCount = 2;
    }

    private void requestInfoAndMembers() {
        TeamGetInfo getInfo = new TeamGetInfo();
        getInfo.jsonRecvCallback = new InviteInfoSuccessCallback(this);
        // An error on the info request still counts as the info branch concluding, through
        // InviteInfoAckCallback.
        getInfo.resultCallback = new InviteInfoAckCallback(this);
        getInfo.addTeamId(this.groupId);
        getInfo.send();

        TeamGetMembers getMembers = new TeamGetMembers();
        getMembers.jsonRecvCallback = new InviteMembersSuccessCallback(this);
        getMembers.resultCallback = new InviteMembersErrorCallback(this);
        getMembers.teamId = this.groupId;
        getMembers.send();
    }

    private void requestMemberNames() {
        TeamInfo team = GroupInfoCache.getInstance().getTeamInfo(this.groupId);
        // The type check only applies once the info branch has concluded; a team that is not a
        // Group fails the task.
        if (this.infoAck) {
            if (team.type != TeamInfo.TeamType.Group) {
                this.failWithSdkError();
                return;
            }
        }
        // membersAck marks the member branch as done; whichever branch concludes second calls
        // finishOk.
        if (this.memberIds.size() == 0) {
            this.membersAck = true;
            if (this.infoAck) {
                this.finishOk();
            }
            return;
        }
        GetUserInfo user = new GetUserInfo();
        boolean getAnyInfo = false;
        
        for (long memberId : this.memberIds) {
            // Only members whose cached name is empty are requested; if all are named, the member
            // branch is marked done without a request.
            if (UserInfoManager.getInstance().getNameById(memberId).length() == 0) {
                user.addUid(memberId);
                getAnyInfo = true;
            }
        }

        if (!getAnyInfo) {
            this.membersAck = true;
            if (this.infoAck) {
                this.finishOk();
            }
            return;
        }

        user.addProperty("cid");
        user.jsonRecvCallback = new InviteMemberNamesAckCallback(this);
        // The same callback handles reply and error, so a failed name lookup still concludes the
        // member branch.
        user.resultCallback = new InviteMemberNamesAckCallback(this);
        user.send();
    }

    @Override
    public void runStep(int step) {
        switch(step) {
            case 1:
                this.requestInfoAndMembers();
                break;
            case 2:
                this.requestMemberNames();
                break;
        }
    }

    @Override
    public void start() {
        if (!RecordSendHandler.checkGroupId(this.groupIdText)) {
            this.failWithSdkError();
            return;
        }
        this.groupId = CodecUtils.parseHexLong(this.groupIdText);
        if (this.groupId <= 0) {
            this.failWithSdkError();
        }
    }

    @Override
    public void onFailed(String message) {
        
    }

    @Override
    public void onDone() {
        TeamInfo team = GroupInfoCache.getInstance().getTeamInfo(this.groupId);
        team.replaceIds(this.memberIds);
        team.saveFile();
    }

    @Override
    public void onPrepare() {
        
    }

}
