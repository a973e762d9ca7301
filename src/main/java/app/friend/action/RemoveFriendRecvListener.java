package app.friend.action;

import app.net.socket.NetworkCodes.JsonRecvCallback;

import org.json.JSONObject;

/**
 * The friend was removed (the command updated the list): moves on to step 3.
 */
final class RemoveFriendRecvListener implements JsonRecvCallback {
    private BlacklistAction owner;

    RemoveFriendRecvListener(BlacklistAction owner) {
        this.owner = owner;
    }

    @Override
    public void onRecvEnd(JSONObject json) {
        // The reply JSON is unused; advancing the step index is the only effect.
        this.owner.retryNext();
    }
}
