package app.im.message;

import app.net.socket.NetworkCodes;
import sdkcore.im.protocol.CommandId;
import app.emoji.panel.EmoticonText;

import org.json.JSONException;

/**
 * Command that tells the server a system message was received, identified by msgId.
 */
public final class SystemMsgAckCmd extends NetworkCodes {
	public long msgId;

	@Override
	public final void buildParams() throws JSONException {
		// With a zero msgId, params is left without systemmsgid.
		if (msgId == 0) {
			EmoticonText.logError();
			return;
		}

		// This is the only key in params.
		params.put("systemmsgid", msgId);
	}

	public SystemMsgAckCmd() {
		commandCode = CommandId.IM_CMD_IM_SYSTEM_MSG_RECEIVED.getValue();
	}
}
