/*
 * Agrees to a friend request by sending an agree message and, in the same step, asking the server
 * to add the user to the friends list. The two replies arrive through separate listeners that
 * share the friendAdded and messageSent flags, so whichever finishes second calls finishOk. start
 * rejects a target id that fails checkUserId or that maps to numeric id 0.
 */
package app.friend.action;

import app.download.BaseAction;
import app.filecache.FileMessageSender;
import am.b.a.team.TeamListAdd;
import app.im.bridge.RecordSendHandler;
import app.message.user.UserMessage;
import app.user.UserInfoManager;

import imsdk.data.IMMyself;

public final class AgreeFriendRequest extends BaseAction {
    public String targetUserId;
    // The action finishes once both the sent message and the friends list update are done.
    boolean friendAdded = false;
    boolean messageSent = false;

    public AgreeFriendRequest() {
        super();
        maxRetryCount = 1;
    }

    @Override
    public void start() {
        if (RecordSendHandler.checkUserId(this.targetUserId)) {
            // A target name whose numeric id is 0 fails the action instead of letting step 1 add
            // an unknown user.
            if (UserInfoManager.getInstance().getIdByName(this.targetUserId) == 0) {
                failWithSdkError();
                return;
            }
            return;
        }
        failWithSdkError();
    }

    @Override
    public void runStep(int step) {
        switch (step) {
            case 1:
                FileMessageSender messageSender = new FileMessageSender();
                messageSender.failedListener = new AgreeFailedListener(this);
                messageSender.doneEndListener = new AgreeDoneEndListener(this);
                UserMessage messageInfo = new UserMessage();
                messageInfo.type = UserMessage.MessageType.IMSDKAgreeToFriendRequest;
                messageInfo.peerId = this.targetUserId;
                messageInfo.rawContent = "";
                messageInfo.senderId = IMMyself.getCustomUserID();
                // The action's startTime doubles as the message's local id.
                messageInfo.localId = this.startTime;
                messageSender.message = messageInfo;
                messageSender.timeoutSeconds = this.timeoutSeconds;
                messageSender.begin();
                // The list add is issued in the same step as the message, so either reply can
                // arrive first; the shared flags cover both orders.
                TeamListAdd add = new TeamListAdd();
                add.resultCallback = new AgreeListAddFailedListener(this);
                add.jsonRecvCallback = new FriendshipRecvListener(this, messageInfo);
                add.listType = TeamListAdd.ListType.Friends;
                add.userId = messageInfo.getPeerUid();
                add.send();
            // Case 1 falls through to default, which does nothing.
            default:
        }
    }
}
