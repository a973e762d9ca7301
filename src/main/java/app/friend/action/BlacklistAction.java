/*
 * Blacklists a user in four steps driven by runStep. It resolves the user name, finds the numeric
 * id and removes the user from the friends list if they are a friend, sends a blacklist message,
 * and then adds the id to the server blacklist. start rejects ids that fail checkUserId and users
 * already on the blacklist. The numeric id found in step 2 is kept in uid for the list calls in
 * steps 2 and 4. Each request is given listener objects that report success or failure back to
 * this action.
 */
package app.friend.action;

import app.download.BaseAction;
import app.filecache.FileMessageSender;
import am.b.a.team.TeamDelMemberFromList;
import am.b.a.team.TeamListAdd;
import app.im.bridge.RecordSendHandler;
import app.message.user.UserMessage;
import app.user.UserInfoManager;

import imsdk.data.IMMyself;
import imsdk.data.relations.IMMyselfUsersRelations;

public final class BlacklistAction extends BaseAction {
    /**
     * Numeric id for userId, set in step 2 and reused by step 4; it stays 0 until then.
     */
    private long uid;
    /**
     * Must be set before the action starts; otherwise the empty default is what checkUserId
     * receives.
     */
    public String userId = "";

    public BlacklistAction() {
        super();
        maxRetryCount = 4;
    }

    /**
     * The lifecycle hooks are empty; this action does no extra work on prepare, done or failure.
     */
    @Override
    public void onPrepare() {
    }

    @Override
    public void onDone() {
    }

    @Override
    public void onFailed(String reason) {
    }

    @Override
    public void start() {
        if (!RecordSendHandler.checkUserId(this.userId)) {
            failWithSdkError();
        } else if (IMMyselfUsersRelations.isMyBlacklistUser(this.userId)) {
            failWithSdkError();
        }
    }

    @Override
    public void runStep(int step) {
        switch (step) {
            case 1:
                // Step 1 calls resolveName; step 2 then reads the id from UserInfoManager, where 0
                // means no id is known for the name.
                resolveName(this.userId);
                return;
            case 2:
                this.uid = UserInfoManager.getInstance().getIdByName(this.userId);
                if (this.uid == 0) {
                    failWithSdkError();
                    return;
                } else if (IMMyselfUsersRelations.isMyFriend(this.userId)) {
                    // A friend is removed from the friends list before being blacklisted.
                    TeamDelMemberFromList delMember = new TeamDelMemberFromList();
                    delMember.listType = TeamListAdd.ListType.Friends;
                    delMember.userId = this.uid;
                    delMember.resultCallback = new RemoveFriendFailedListener(this);
                    delMember.jsonRecvCallback = new RemoveFriendRecvListener(this);
                    delMember.send();
                    return;
                } else {
                    // Non-friends skip the removal request through retryNext.
                    retryNext();
                    return;
                }
            case 3:
                FileMessageSender messageSender = new FileMessageSender();
                messageSender.failedListener = new BlacklistAddFailedListener(this);
                messageSender.doneEndListener = new BlacklistAddDoneEndListener(this);
                UserMessage messageInfo = new UserMessage();
                messageInfo.type = UserMessage.MessageType.IMSDKBlacklist;
                messageInfo.peerId = this.userId;
                messageInfo.rawContent = "";
                messageInfo.senderId = IMMyself.getCustomUserID();
                // startTime doubles as the message's local id, as in the agree flow.
                messageInfo.localId = this.startTime;
                messageSender.message = messageInfo;
                messageSender.timeoutSeconds = this.timeoutSeconds;
                messageSender.begin();
                return;
            case 4:
                TeamListAdd add = new TeamListAdd();
                add.resultCallback = new BlacklistLoadFailedListener(this);
                add.jsonRecvCallback = new BlacklistLoadRecvListener(this);
                add.listType = TeamListAdd.ListType.BlackList;
                // The blacklist add uses the numeric uid from step 2, not the name.
                add.userId = this.uid;
                add.send();
                return;
            default:
                return;
        }
    }
}
