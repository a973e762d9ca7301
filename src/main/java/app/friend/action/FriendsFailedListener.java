package app.friend.action;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * The friends list fetch failed: the sync ends with a network or SDK error.
 */
final class FriendsFailedListener implements NetworkCodes.ResultCallback {
    private FriendListSync owner;

    FriendsFailedListener(FriendListSync owner) {
        this.owner = owner;
    }

    @Override
    public void onCommonFailed(NetworkCodes.ErrorType type, long errorCode, JSONObject errorData) {
        // Only the error type reaches the sync; the error code and reply data go unused.
        this.owner.onNetworkError(type);
    }
}
