/*
 * Command reporting that a user message was received, sending its msgid and the uid. A zero value
 * in either leaves params unset and only logs. A failure logs and prints the message id.
 */
package app.im.message;

import app.net.socket.NetworkCodes;
import sdkcore.im.protocol.CommandId;
import app.emoji.panel.EmoticonText;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserMsgReceivedCmd extends NetworkCodes {
	public long msgId;
	public long uid;

	@Override
	public final void onResponse(JSONObject data) {
	}

	@Override
	public final void buildParams() throws JSONException {
		if (msgId == 0) {
			EmoticonText.logError();
			return;
		}

		if (uid == 0) {
			EmoticonText.logError();
			return;
		}

		params.put("msgid", msgId);
		params.put("uid", uid);
	}

	@Override
	public final void onError() {
		EmoticonText.logError();
		System.out.println("onRecvError - mMsgID:" + msgId);
	}

	@Override
	public final void onSuccess() {
	}

	@Override
	public final void onFinish() {
	}

	public UserMsgReceivedCmd() {
		commandCode = CommandId.IM_CMD_IM_USER_MSG_RECEIVED.getValue();
	}
}
