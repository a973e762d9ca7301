/*
 * Marks the member-name branch of GroupInviteTask as concluded, on reply or failure alike, and
 * finishes the task when the info branch already has.
 */
package app.group.task;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

final class InviteMemberNamesAckCallback implements NetworkCodes.JsonRecvCallback, NetworkCodes.ResultCallback {

    private GroupInviteTask task;
    InviteMemberNamesAckCallback(GroupInviteTask task) {
        this.task = task;
    }

    @Override
    public void onRecvEnd(JSONObject json) {
        this.task.membersAck = true;
        if (this.task.infoAck) {
            this.task.finishOk();
        }
    }

    @Override
    public void onCommonFailed(NetworkCodes.ErrorType type, long errorCode, JSONObject errorData) {
        // A failed name lookup still concludes the branch, so the task is not left waiting on it.
        onRecvEnd(errorData);
    }

}
