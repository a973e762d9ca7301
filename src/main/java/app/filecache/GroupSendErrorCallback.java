package app.filecache;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * Failure handler for a team send; the task ends with a network or SDK error.
 */
final class GroupSendErrorCallback implements NetworkCodes.ResultCallback {
	private GroupMessageSendTask task;
	
	GroupSendErrorCallback(GroupMessageSendTask task) {
		this.task = task;
	}
	
	@Override
	public void onCommonFailed(NetworkCodes.ErrorType type, long errorCode, JSONObject errorData) {
		// Only the error type is passed on. The code and data are dropped.
		task.onNetworkError(type);
	}
}
