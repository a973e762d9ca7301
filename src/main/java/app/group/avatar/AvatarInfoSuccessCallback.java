package app.group.avatar;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * The base info of the user has arrived (GetUserInfo stored it); the avatar task goes on.
 */
final class AvatarInfoSuccessCallback implements NetworkCodes.JsonRecvCallback {
    private final GroupAvatarTask owner;

    AvatarInfoSuccessCallback(GroupAvatarTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onRecvEnd(JSONObject json) {
        // The reply JSON is ignored here; this callback only advances the step.
        owner.retryNext();
    }
}
