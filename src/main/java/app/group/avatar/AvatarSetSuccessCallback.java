package app.group.avatar;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * The new base info is stored (UserSetInfo keeps it); the upload task goes on to its end.
 */
final class AvatarSetSuccessCallback implements NetworkCodes.JsonRecvCallback {
    private final AvatarUploadTask owner;

    AvatarSetSuccessCallback(AvatarUploadTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onRecvEnd(JSONObject json) {
        // The reply JSON is unused; advancing the step is this callback's only effect.
        owner.retryNext();
    }
}
