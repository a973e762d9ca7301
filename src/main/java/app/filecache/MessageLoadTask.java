/*
 * Loads a team message from received JSON. Start takes fromuid, step 1 resolves it, and step 2
 * gets or creates the TeamMessage through TeamMessageManager and checks its sender.
 */
package app.filecache;

import app.download.BaseAction;
import app.im.bridge.RecordSendHandler;
import am.b.d.team.TeamMessage;
import am.b.d.team.TeamMessageManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageLoadTask extends BaseAction {
	private long fromUid;
	public JSONObject json;
	public TeamMessage message;
	
	public MessageLoadTask() {
		maxRetryCount = 2;
	}

	@Override
	public final void runStep(int step) {
		switch (step) {
		case 1: // resolve fromUid
			resolveUid(fromUid);
			break;
		case 2: // get message
			this.message = TeamMessageManager.getInstance().getOrCreateTeamMessage(json);
			// Getting no message still counts as success, so callers must handle message being
			// null.
			if (null == this.message) {
				finishOk();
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
			failWithSdkError();
		} else {
			try {
				fromUid = json.getLong("fromuid");
			} catch (JSONException e) {
				e.printStackTrace();
				failWithSdkError();
				return;
			}
			// A missing fromuid throws and fails in the catch; a zero one fails here before any
			// step runs.
			if (fromUid == 0) {
				failWithSdkError();
			}
		}
	}

	@Override
	public final void onDone() {
	}
}
