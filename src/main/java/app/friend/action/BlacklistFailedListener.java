package app.friend.action;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * The blacklist fetch failed: the sync ends with a network or SDK error.
 */
final class BlacklistFailedListener implements NetworkCodes.ResultCallback {
    private FriendListSync owner;

    BlacklistFailedListener(FriendListSync owner) {
        this.owner = owner;
    }

    @Override
    public void onCommonFailed(NetworkCodes.ErrorType type, long errorCode, JSONObject errorData) {
        // Only the error type passes on; the code and reply JSON of the failure are dropped.
        this.owner.onNetworkError(type);
    }
}
