package app.group.task;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * The names of unknown members were fetched; GroupMemberUpdateTask moves past its last step and finishes.
 */
final class MemberInfoSuccessCallback implements NetworkCodes.JsonRecvCallback {

    private GroupMemberUpdateTask task;
    MemberInfoSuccessCallback(GroupMemberUpdateTask task) {
        this.task = task;
    }

    @Override
    public void onRecvEnd(JSONObject json) {
        // The reply JSON is not read here; only the step index moves on.
        this.task.retryNext();
    }

}
