package app.group.task;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * A request of GroupMemberUpdateTask failed; the task ends with the network error.
 */
final class MemberInfoErrorCallback implements NetworkCodes.ResultCallback {

    private GroupMemberUpdateTask task;
    MemberInfoErrorCallback(GroupMemberUpdateTask task) {
        this.task = task;
    }

    @Override
    public void onCommonFailed(NetworkCodes.ErrorType type, long errorCode, JSONObject errorData) {
        // Any failing request of the task ends it; the error code and reply data are not kept.
        this.task.onNetworkError(type);
    }

}
