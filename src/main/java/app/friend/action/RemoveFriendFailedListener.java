package app.friend.action;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * Removing the friend before blacklisting failed: the action ends with a network or SDK error.
 */
final class RemoveFriendFailedListener implements NetworkCodes.ResultCallback {
    private BlacklistAction owner;

    RemoveFriendFailedListener(BlacklistAction owner) {
        this.owner = owner;
    }

    @Override
    public void onCommonFailed(NetworkCodes.ErrorType type, long errorCode, JSONObject errorData) {
        // Only the error type is forwarded; the error code and any reply data are dropped.
        this.owner.onNetworkError(type);
    }
}
