package app.group.avatar;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * The base info request of the avatar task failed; the task ends with the network error.
 */
final class AvatarInfoErrorCallback implements NetworkCodes.ResultCallback {
    private final GroupAvatarTask owner;

    AvatarInfoErrorCallback(GroupAvatarTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onCommonFailed(NetworkCodes.ErrorType type, long errorCode, JSONObject errorData) {
        // The avatar task ends here; the error code and reply data are dropped, and only the type
        // is kept.
        owner.onNetworkError(type);
    }
}
