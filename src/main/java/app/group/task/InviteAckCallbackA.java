package app.group.task;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * Marks the info branch of GroupInviteTask as concluded and finishes if the member branch already
 * did.
 */
final class InviteAckCallbackA implements NetworkCodes.JsonRecvCallback {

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

}
