package app.group.task;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * The removal or the quit notice failed; GroupQuitTask ends with the network error.
 */
final class QuitRemoveErrorCallback implements NetworkCodes.ResultCallback {

    private GroupQuitTask task;
    QuitRemoveErrorCallback(GroupQuitTask task) {
        this.task = task;
    }

    @Override
    public void onCommonFailed(NetworkCodes.ErrorType type, long errorCode, JSONObject errorData) {
        // Shared by both requests, so either failure ends the quit task with just the error type.
        this.task.onNetworkError(type);
    }

}
