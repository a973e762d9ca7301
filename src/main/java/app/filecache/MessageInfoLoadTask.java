/*
 * Turns a received one-to-one message JSON into a UserMessage. Start reads the sender's fromuid,
 * step 1 resolves it, and step 2 builds the message and checks its sender id.
 */
package app.filecache;

import app.download.BaseAction;
import app.im.bridge.RecordSendHandler;
import app.message.user.UserMessage;
import app.message.user.UserMessageManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageInfoLoadTask extends BaseAction {
	private long fromUid;
	public JSONObject json;
	public UserMessage message;
	
	public MessageInfoLoadTask() {
		maxRetryCount = 2;
	}

	@Override
	public final void runStep(int step) {
		switch (step) {
		case 1: // resolve fromUid
			resolveUid(fromUid);
			break;
		case 2: // get message
			this.message = UserMessageManager.getInstance().getMessageFromJson(json);
			// Unlike MessageLoadTask, a JSON that yields no message counts as a failure.
			if (null == this.message) {
				failWithSdkError();
				break;
			}
			if (RecordSendHandler.checkUserId(message.senderId) == false) {
				failWithSdkError();
				break;
			}
			finishOk();
			break;
		}
	}

	@Override
	public final void start() {
		if (json == null) {
			failWithSdkError();
		} else if (message != null) {
			// A task already holding a message is rejected, so each instance loads only once.
			failWithSdkError();
		} else {
			try {
				fromUid = json.getLong("fromuid");
			} catch (JSONException e) {
				e.printStackTrace();
				failWithSdkError();
				return;
			}
			if (fromUid == 0) {
				failWithSdkError();
			}
		}
	}
}
