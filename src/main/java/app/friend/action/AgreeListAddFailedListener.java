package app.friend.action;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * The friends list add of AgreeFriendRequest failed: the action ends with a network or SDK error.
 */
final class AgreeListAddFailedListener implements NetworkCodes.ResultCallback {
    private AgreeFriendRequest owner;

    AgreeListAddFailedListener(AgreeFriendRequest owner) {
        this.owner = owner;
    }

    @Override
    public void onCommonFailed(NetworkCodes.ErrorType type, long errorCode, JSONObject errorData) {
        // Only the error type is kept; errorCode and errorData never reach the request.
        this.owner.onNetworkError(type);
    }
}
