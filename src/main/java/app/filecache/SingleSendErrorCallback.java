package app.filecache;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * Failure handler for a one-to-one send; the task ends with a network or SDK error.
 */
final class SingleSendErrorCallback implements NetworkCodes.ResultCallback {
	private SingleMessageSendTask task;
	
	SingleSendErrorCallback(SingleMessageSendTask task) {
		this.task = task;
	}
	
	@Override
	public void onCommonFailed(NetworkCodes.ErrorType type, long errorCode, JSONObject errorData) {
		// Only the error type reaches the task; the error code and reply data are dropped.
		task.onNetworkError(type);
	}
}
