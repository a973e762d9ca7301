/*
 * Marks the info branch of GroupInviteTask as concluded and finishes the task when the member
 * branch already has, treating a failure like a reply.
 */
package app.group.task;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

final class InviteInfoAckCallback implements NetworkCodes.JsonRecvCallback, NetworkCodes.ResultCallback {

    private GroupInviteTask task;
    InviteInfoAckCallback(GroupInviteTask task) {
        this.task = task;
    }

    @Override
    public void onRecvEnd(JSONObject json) {
        this.task.infoAck = true;
        if (this.task.membersAck) {
            this.task.finishOk();
        }
    }

    @Override
    public void onCommonFailed(NetworkCodes.ErrorType type, long errorCode, JSONObject errorData) {
        // The error data is passed through but not read.
        onRecvEnd(errorData);
    }

}
