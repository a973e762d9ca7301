package app.group.task;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * The removal or the quit notice was answered; GroupQuitTask moves to its next step.
 */
final class QuitRemoveSuccessCallback implements NetworkCodes.JsonRecvCallback {

    private GroupQuitTask task;
    QuitRemoveSuccessCallback(GroupQuitTask task) {
        this.task = task;
    }

    @Override
    public void onRecvEnd(JSONObject json) {
        // Shared by both requests; each answer moves the task one step on.
        this.task.retryNext();
    }

}
