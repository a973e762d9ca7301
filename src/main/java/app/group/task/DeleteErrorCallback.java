package app.group.task;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * The notice or the deletion of GroupDeleteTask failed; the task ends with the network error.
 */
final class DeleteErrorCallback implements NetworkCodes.ResultCallback {

    private GroupDeleteTask task;
    DeleteErrorCallback(GroupDeleteTask task) {
        this.task = task;
    }

    @Override
    public void onCommonFailed(NetworkCodes.ErrorType type, long errorCode, JSONObject errorData) {
        // One class serves both requests of the task; either failure ends it, keeping only the
        // error type.
        this.task.onNetworkError(type);
    }

}
