package app.im.message;

import app.net.socket.NetworkCodes;
import sdkcore.im.protocol.CommandId;
import app.emoji.panel.EmoticonText;

import org.json.JSONException;

/**
 * Command that tells the server a team message was received, identified by msgId and teamId.
 */
public final class SendAckCmd extends NetworkCodes {
	public long msgId;
	public long teamId;

	@Override
	public final void buildParams() throws JSONException {
		// With a zero msgId, params is left without msgid or teamid.
		if (msgId == 0) {
			EmoticonText.logError();
			return;
		}

		params.put("msgid", msgId);
		// teamId is not checked; zero is sent as is.
		params.put("teamid", teamId);
	}

	public SendAckCmd() {
		commandCode = CommandId.IM_CMD_IM_TEAM_MSG_RECEIVED.getValue();
	}
}
