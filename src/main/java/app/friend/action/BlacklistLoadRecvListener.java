package app.friend.action;

import app.net.socket.NetworkCodes.JsonRecvCallback;

import org.json.JSONObject;

/**
 * The user was added to the blacklist (the command updated the lists): step 5 is past the last, so the action finishes.
 */
final class BlacklistLoadRecvListener implements JsonRecvCallback {
    private BlacklistAction owner;

    BlacklistLoadRecvListener(BlacklistAction owner) {
        this.owner = owner;
    }

    @Override
    public void onRecvEnd(JSONObject json) {
        // The reply body is ignored; advancing past the final step is what finishes the action.
        this.owner.retryNext();
    }
}
