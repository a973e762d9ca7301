package app.group.task;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * The info change or its notice failed; GroupInfoUpdateTask ends with the network error.
 */
final class InfoSetErrorCallback implements NetworkCodes.ResultCallback {

    private GroupInfoUpdateTask task;
    InfoSetErrorCallback(GroupInfoUpdateTask task) {
        this.task = task;
    }

    @Override
    public void onCommonFailed(NetworkCodes.ErrorType type, long errorCode, JSONObject errorData) {
        // Whether the change or its notice fails, the task ends in the same way, keeping only the
        // error type.
        this.task.onNetworkError(type);
    }

}
