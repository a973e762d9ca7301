/*
 * Command that sends a message to one user. buildParams writes the type, target uid and content.
 * When notifyApns is set, it adds push text built from the cached user name and a phrase chosen by
 * message type.
 */
package app.im.message;

import app.net.socket.NetworkCodes;
import sdkcore.im.protocol.CommandId;
import app.im.bridge.ImSessionManager;
import app.message.user.UserMessage;
import app.emoji.panel.EmoticonText;

import org.json.JSONException;
import org.json.JSONObject;

public final class SendUserMsgCmd extends NetworkCodes {
	public UserMessage.MessageType msgType;
	public long userId;
	public String content;
	public boolean notifyApns;

	@Override
	public final void onResponse(JSONObject data) {
	}

	@Override
	public final void buildParams() throws JSONException {
		// A zero userId leaves params empty and only logs.
		if (userId == 0) {
			EmoticonText.logError();
			return;
		}
		if (content == null) {
			content = "";
		}

		params.put("msgtype", msgType.getValue());
		params.put("touid", userId);
		params.put("msgcontent", content);
		// Only Normal and the three friend-request types get push text. Any other type logs and is
		// sent without push text, keeping the other parameters.
		if (notifyApns) {
			if (msgType == UserMessage.MessageType.Normal) {
				params.put("apnstext", ImSessionManager.getInstance().getCachedName() + " 给您发送了一条消息");
			} else if (msgType == UserMessage.MessageType.IMSDKAgreeToFriendRequest) {
				params.put("apnstext", ImSessionManager.getInstance().getCachedName() + " 同意加您为好友");
			} else if (msgType == UserMessage.MessageType.IMSDKRejectToFriendRequest) {
				params.put("apnstext", ImSessionManager.getInstance().getCachedName() + " 拒绝加您为好友");
			} else if (msgType == UserMessage.MessageType.IMSDKFriendRequest) {
				params.put("apnstext", ImSessionManager.getInstance().getCachedName() + " 请求加您为好友");
			} else {
				EmoticonText.logError();
			}
		}
	}

	public SendUserMsgCmd() {
		msgType = UserMessage.MessageType.Normal;
		content = "";
		commandCode = CommandId.IM_CMD_IM_SEND_USER_MSG.getValue();
	}
}
