package app.group.task;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * The member request of GroupInviteTask failed; the task ends with the network error.
 */
final class InviteMembersErrorCallback implements NetworkCodes.ResultCallback {

    private GroupInviteTask task;
    InviteMembersErrorCallback(GroupInviteTask task) {
        this.task = task;
    }

    @Override
    public void onCommonFailed(NetworkCodes.ErrorType type, long errorCode, JSONObject errorData) {
        // Unlike the name fetch, a failed member request ends the whole invite task.
        this.task.onNetworkError(type);
    }

}
