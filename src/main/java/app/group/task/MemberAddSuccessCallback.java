package app.group.task;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * The member was added or removed on the server; GroupMemberAddTask moves on to the notices.
 */
final class MemberAddSuccessCallback implements NetworkCodes.JsonRecvCallback {

    private GroupMemberAddTask task;
    MemberAddSuccessCallback(GroupMemberAddTask task) {
        this.task = task;
    }

    @Override
    public void onRecvEnd(JSONObject json) {
        // The reply body is ignored; advancing the step is the only effect.
        this.task.retryNext();
    }

}
