/*
 * Command that sends a message to a team. It fills the request parameters with the type, team id
 * and content, plus optional push text naming the sender and the team.
 */
package app.im.message;

import app.net.socket.NetworkCodes;
import sdkcore.im.protocol.CommandId;
import im.team.info.GroupInfoCache;
import im.team.info.TeamInfo;
import am.b.d.team.TeamMessage;
import app.emoji.panel.EmoticonText;
import imsdk.data.IMMyself;

import org.json.JSONException;
import org.json.JSONObject;

public final class SendTeamMsgCmd extends NetworkCodes {
	public TeamMessage.MessageType msgType;
	public long teamId;
	public String content;
	public boolean notifyApns;

	@Override
	public final void onResponse(JSONObject data) {
	}

	@Override
	public final void buildParams() throws JSONException {
		// A zero team id leaves params empty and only logs.
		if (teamId == 0) {
			EmoticonText.logError();
			return;
		}
		// A null content is sent as an empty string, the same default the constructor sets.
		if (content == null) {
			content = "";
		}

		params.put("msgtype", msgType.getValue());
		params.put("toteamid", teamId);
		params.put("msgcontent", content);

		if (notifyApns) {
			// getTeamInfo makes an entry with an empty name for a team not yet cached, so the info
			// is never null here.
			TeamInfo info = GroupInfoCache.getInstance().getTeamInfo(teamId);
			params.put("apnstext", IMMyself.getCustomUserID() + " 在 " + info.name + " 群里发了一条消息");
		}
	}

	@Override
	public final void onError() {
		EmoticonText.logError();
	}

	@Override
	public final void onSuccess() {
	}

	@Override
	public final void onFinish() {
	}

	/**
	 * Defaults are a Normal message with empty content and no push text.
	 */
	public SendTeamMsgCmd() {
		msgType = TeamMessage.MessageType.Normal;
		content = "";
		commandCode = CommandId.IM_CMD_IM_SEND_TEAM_MSG.getValue();
	}
}
