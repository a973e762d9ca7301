/*
 * Stores the server's msgid and sendtime from a one-to-one send reply on the task's message, then
 * finishes the task.
 */
package app.filecache;

import app.net.socket.NetworkCodes.JsonRecvCallback;

import org.json.JSONException;
import org.json.JSONObject;

final class SingleSendCallback implements JsonRecvCallback {
	private SingleMessageSendTask task;
	
	SingleSendCallback(SingleMessageSendTask task) {
		this.task = task;
	}
	
	@Override
	public void onRecvEnd(JSONObject data) throws JSONException {
		task.message.msgId = data.getLong("msgid");
		// If sendtime is missing, msgId has already been written but finishOk is never reached.
		task.message.sendTime = data.getLong("sendtime");
		task.finishOk();
	}
}
