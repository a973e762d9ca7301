package app.group.avatar;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * Setting the base info failed; the upload task ends with the network error.
 */
final class AvatarSetErrorCallback implements NetworkCodes.ResultCallback {
    private final AvatarUploadTask owner;

    AvatarSetErrorCallback(AvatarUploadTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onCommonFailed(NetworkCodes.ErrorType type, long errorCode, JSONObject errorData) {
        // Only the error type reaches the upload task; errorCode and errorData are not passed on.
        owner.onNetworkError(type);
    }
}
