package app.group.task;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * The notice or the deletion of GroupDeleteTask was answered; the task moves to its next step.
 */
final class DeleteSuccessCallback implements NetworkCodes.JsonRecvCallback {

    private GroupDeleteTask task;
    DeleteSuccessCallback(GroupDeleteTask task) {
        this.task = task;
    }

    @Override
    public void onRecvEnd(JSONObject json) {
        // Shared by both requests; the reply body is ignored and only the step advances.
        this.task.retryNext();
    }

}
