/*
 * Handles system message pushes while logged in. A record addressed to the current user has its
 * text posted to listeners and is acked with its system message id. A record for another uid is
 * logged and not acked. Pushes that arrive while not logged in are dropped.
 */
package app.im.message;

import app.storage.NotificationCenter;
import am.core.base.service.socket.PushHandler;
import sdkcore.im.protocol.CommandId;
import app.im.bridge.ImSessionManager;
import am.b.d.usermsg.SystemMessageRecord;
import app.emoji.panel.EmoticonText;
import imsdk.data.IMMyself;

import org.json.JSONObject;

public final class SystemMsgPushHandler extends PushHandler {
	@Override
	public final void onMessage(JSONObject data) {
		if (ImSessionManager.getInstance().getLoginStatus() == IMMyself.LoginStatus.Logined) {
			SystemMessageRecord record = new SystemMessageRecord(data);
			if (record.toUid != ImSessionManager.getInstance().getUserId()) {
				EmoticonText.logError();
			} else {
				NotificationCenter.getInstance().postNotification("IMReceiveSystemText", record.message);
				SystemMsgAckCmd ack = new SystemMsgAckCmd();
				ack.msgId = record.systemMessageId;
				ack.send();
			}
		}
	}

	public SystemMsgPushHandler() {
		commandId = CommandId.IM_PUSH_CMD_IM_SYSTEM_MSG.getValue();
	}
}
