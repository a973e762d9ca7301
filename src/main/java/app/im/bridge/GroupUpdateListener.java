package app.im.bridge;

import app.net.socket.NetworkCodes;

import imsdk.data.IMMyself;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the new group's id, in hex; TeamCreate has already cached the group.
 */
final class GroupUpdateListener implements NetworkCodes.JsonRecvCallback {
    private final IMMyself.OnActionResultListener listener;

    GroupUpdateListener(IMMyself.OnActionResultListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onRecvEnd(JSONObject json) throws JSONException {
        if (this.listener != null) {
            // Only read when a listener is set; a missing or non-numeric "teamid" throws
            // JSONException out of this method.
            this.listener.onSuccess(Long.toHexString(json.getLong("teamid")));
        }
    }
}
