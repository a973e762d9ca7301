/*
 * Marks the team message of GroupMemberAddTask's step 3 as answered, on reply or failure alike,
 * and calls retryNext once the personal notice has also been answered.
 */
package app.group.task;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

final class MemberAckCallback implements NetworkCodes.JsonRecvCallback, NetworkCodes.ResultCallback {

    private GroupMemberAddTask task;
    MemberAckCallback(GroupMemberAddTask task) {
        this.task = task;
    }

    @Override
    public void onRecvEnd(JSONObject json) {
        this.task.memberAck = true;
        if (this.task.noticeAck) {
            this.task.retryNext();
        }
    }

    @Override
    public void onCommonFailed(NetworkCodes.ErrorType type, long errorCode, JSONObject errorData) {
        onRecvEnd(errorData);
    }

}
