package app.group.task;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * Reply and error callback for the per-user notice of step 3; it joins with MemberAckCallback so
 * the task advances once both notices have answered.
 */
final class UserNoticeAckCallback implements NetworkCodes.JsonRecvCallback, NetworkCodes.ResultCallback {

    private GroupMemberAddTask task;
    UserNoticeAckCallback(GroupMemberAddTask task) {
        this.task = task;
    }

    @Override
    public void onRecvEnd(JSONObject json) {
        this.task.noticeAck = true;
        // Whichever of the two notices answers second advances the task; the first one only sets
        // its flag.
        if (this.task.memberAck) {
            this.task.retryNext();
        }
    }

    @Override
    public void onCommonFailed(NetworkCodes.ErrorType type, long errorCode, JSONObject errorData) {
        // Errors count as answers, so a failed notice cannot stall the task.
        onRecvEnd(errorData);
    }

}
