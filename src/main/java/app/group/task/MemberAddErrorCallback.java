package app.group.task;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * Adding or removing the member failed; GroupMemberAddTask ends with the network error.
 */
final class MemberAddErrorCallback implements NetworkCodes.ResultCallback {

    private GroupMemberAddTask task;
    MemberAddErrorCallback(GroupMemberAddTask task) {
        this.task = task;
    }

    @Override
    public void onCommonFailed(NetworkCodes.ErrorType type, long errorCode, JSONObject errorData) {
        // Whether adding or removing failed, the task ends and keeps only the error type.
        this.task.onNetworkError(type);
    }

}
