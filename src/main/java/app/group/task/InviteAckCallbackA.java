package app.group.task;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * Marks the info branch of GroupInviteTask as concluded and finishes if the member branch already
 * did.
 */
final class InviteAckCallbackA implements NetworkCodes.JsonRecvCallback, NetworkCodes.ResultCallback {

    private GroupInviteTask task;
    InviteAckCallbackA(GroupInviteTask mTask) {
        this.task = mTask;
    }

    @Override
    public void onRecvEnd(JSONObject json) {
        this.task.inviteAck = true;
        if (this.task.noMembersLeft) {
            this.task.finishOk();
        }
    }

    @Override
    public void onCommonFailed(NetworkCodes.ErrorType type, long errorCode, JSONObject errorData) {
        onRecvEnd(errorData);
    }

}
