package app.friend.action;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * The name lookup of step 2 failed: the sync ends with a network or SDK error.
 */
final class CidFailedListener implements NetworkCodes.ResultCallback {
    private FriendListSync owner;

    CidFailedListener(FriendListSync owner) {
        this.owner = owner;
    }

    @Override
    public void onCommonFailed(NetworkCodes.ErrorType type, long errorCode, JSONObject errorData) {
        // A failed lookup ends the whole sync, and only the error type is passed on.
        this.owner.onNetworkError(type);
    }
}
