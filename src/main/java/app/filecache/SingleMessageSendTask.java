/*
 * Validates an outgoing one-to-one message in start and sends it with SendUserMsgCmd.
 * SingleSendCallback stores the reply and finishes the task, and SingleSendErrorCallback receives
 * errors.
 */
package app.filecache;

import app.download.BaseAction;
import app.im.bridge.ImSessionManager;
import app.im.bridge.RecordSendHandler;
import app.im.message.SendUserMsgCmd;
import app.message.user.UserMessage;
import app.user.UserInfoManager;

/**
 * Sends a one-to-one message: step 1 resolves the peer's uid, step 2 looks it up and
 * sends.
 */
public final class SingleMessageSendTask extends BaseAction {

	public UserMessage message;

	public SingleMessageSendTask() {
		maxRetryCount = 2;
	}

	@Override
	public final void runStep(int step) {
		switch (step) {
		case 1: // resolve uid
			resolveName(message.peerId);
			break;
		case 2: // send message
			long uid = UserInfoManager.getInstance().getIdByName(message.peerId);
			// Zero means the peer's name was not mapped to an id after step 1.
			if (uid == 0) {
				failWithSdkError();
				break;
			}
			SendUserMsgCmd cmd = new SendUserMsgCmd();
			cmd.userId = uid;
			cmd.content = message.rawContent;
		  cmd.msgType = message.type;

			// Only blacklist messages skip the push notification.
			if(message.type == UserMessage.MessageType.IMSDKBlacklist) {
				cmd.notifyApns = false;
			} else {
			  cmd.notifyApns = true;
		  }

			cmd.resultCallback = new SingleSendErrorCallback(this);
			cmd.jsonRecvCallback = new SingleSendCallback(this);
			cmd.send();
			break;
		}
	}

	@Override
	public final void start() {

		if (message == null) {
			failWithSdkError();
		} else if (RecordSendHandler.checkUserId(message.peerId) == false) {
			failWithSdkError();
		} else if (RecordSendHandler.checkUserId(message.senderId) == false) {
			failWithSdkError();
		} else if (message.senderId.equals(ImSessionManager.getInstance().getCachedName()) == false) {
			failWithSdkError();
		} else {

			if (message.rawContent == null) {
				message.rawContent = "";
			}
			// This is the same 400-character limit as team sends: a 401-character text fails here,
			// with no file fallback.
			if (message.rawContent.length() > 400) {
				failWithSdkError();
			} else if (message.localId == 0) {
				failWithSdkError();
			}
		}
	}
}
