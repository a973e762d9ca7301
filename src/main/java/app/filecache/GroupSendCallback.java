/*
 * Takes the server's reply to a team send, stores its msgid and sendtime on the task's message,
 * and finishes the task.
 */
package app.filecache;

import app.net.socket.NetworkCodes.JsonRecvCallback;

import org.json.JSONException;
import org.json.JSONObject;

final class GroupSendCallback implements JsonRecvCallback {
	private GroupMessageSendTask task;
	
	GroupSendCallback(GroupMessageSendTask task) {
		this.task = task;
	}
	
	@Override
	public void onRecvEnd(JSONObject data) throws JSONException {
		// A missing key throws before the message is changed.
		long msgid = data.getLong("msgid");
		long sendtime = data.getLong("sendtime");
		task.message.msgId = msgid;
		task.message.sendTime = sendtime;
		task.finishOk();
	}
}
