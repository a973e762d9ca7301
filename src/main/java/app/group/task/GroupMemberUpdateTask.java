/*
 * Reloads a group's member list and fills in missing member names in two steps dispatched by
 * runStep. Step 1 sends TeamGetMembers, and step 2 asks GetUserInfo for the cid of any member
 * whose cached name is empty. onDone copies memberIds into the cached TeamInfo, saves it and posts
 * a per-group notification.
 */
package app.group.task;

import app.download.BaseAction;
import app.im.bridge.RecordSendHandler;
import app.storage.CodecUtils;
import app.storage.NotificationCenter;
import app.user.UserInfoManager;
import am.b.a.team.TeamGetMembers;
import am.b.a.user.GetUserInfo;
import im.team.info.GroupInfoCache;
import im.team.info.TeamInfo;

import java.util.ArrayList;

public class GroupMemberUpdateTask extends BaseAction {

    public String groupIdText;
    private long groupId;
    ArrayList<Long> memberIds = new ArrayList<Long>();

    public GroupMemberUpdateTask() {
        maxRetryCount = 2;
    }

    private void requestMembers() {
        TeamGetMembers action = new TeamGetMembers();
        action.teamId = groupId;
        action.jsonRecvCallback = new MemberListSuccessCallback(this);
        action.resultCallback = new MemberInfoErrorCallback(this);
        action.send();
    }

    private void requestMemberNames() {
        GetUserInfo userInfo = new GetUserInfo();
        boolean useInfo = false;
        for (long memberId : memberIds) {
            if (UserInfoManager.getInstance().getNameById(memberId).length() > 0) {
                continue;
            }
            userInfo.addUid(memberId);
            useInfo = true;
        }
        // When every member already has a name, no request is sent and control returns through
        // retryNext; an empty memberIds list takes this path too.
        if (!useInfo) {
            retryNext();
            return;
        }
        userInfo.addProperty("cid");
        userInfo.jsonRecvCallback = new MemberInfoSuccessCallback(this);
        userInfo.resultCallback = new MemberInfoErrorCallback(this);
        userInfo.send();
    }

    @Override
    public void onPrepare() {
        
    }

    @Override
    public void runStep(int step) {
        switch(step) {
            case 1:
                requestMembers();
                break;
            case 2:
                requestMemberNames();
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
        this.groupId = CodecUtils.parseHexLong(this.groupIdText);
        if (this.groupId == 0) {
            this.failWithSdkError();
        }
    }

    @Override
    public void onDone() {
        TeamInfo info = GroupInfoCache.getInstance().getTeamInfo(this.groupId);
        info.replaceIds(this.memberIds);
        info.saveFile();

        // The id is appended in decimal, so groupId 255 posts "GroupMemberUpdated:255".
        NotificationCenter.getInstance().postNotificationName("GroupMemberUpdated:" + this.groupId);
    }

}
