package app.friend.action;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * The blacklist add failed: the action ends with a network or SDK error.
 */
final class BlacklistLoadFailedListener implements NetworkCodes.ResultCallback {
    private BlacklistAction owner;

    BlacklistLoadFailedListener(BlacklistAction owner) {
        this.owner = owner;
    }

    @Override
    public void onCommonFailed(NetworkCodes.ErrorType type, long errorCode, JSONObject errorData) {
        // Reports only the error type to the action; errorCode and errorData are ignored here.
        this.owner.onNetworkError(type);
    }
}
