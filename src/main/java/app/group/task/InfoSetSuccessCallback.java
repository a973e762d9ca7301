package app.group.task;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * The info change or its notice was answered; GroupInfoUpdateTask moves to its next step.
 */
final class InfoSetSuccessCallback implements NetworkCodes.JsonRecvCallback {

    private GroupInfoUpdateTask task;
    InfoSetSuccessCallback(GroupInfoUpdateTask task) {
        this.task = task;
    }

    @Override
    public void onRecvEnd(JSONObject json) {
        // The reply body is ignored; the same callback advances after both the change and the
        // notice.
        this.task.retryNext();
    }

}
