/*
 * Reports a failed request to an optional action result listener as one text, chosen by error
 * type; with no listener the failure is dropped.
 */
package app.im.bridge;

import app.net.socket.NetworkCodes;

import imsdk.data.IMMyself;

import org.json.JSONObject;

/**
 * Turns a network failure of group creation into listener text, like RemoveFriendFailureCallback.
 */
final class CommonFailureListener implements NetworkCodes.ResultCallback {
    private final IMMyself.OnActionResultListener listener;

    CommonFailureListener(IMMyself.OnActionResultListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onCommonFailed(NetworkCodes.ErrorType type, long errorCode, JSONObject replyJson) {
        if (this.listener != null) {
            // Only a receive error carries server data: its reply JSON, or for example "Error
            // Code: 5" when no reply came.
            if (type == NetworkCodes.ErrorType.RecvError)
                this.listener.onFailure(replyJson != null ? replyJson.toString() : "Error Code: " + errorCode);
            else
                this.listener.onFailure("Network Error.");
        }
    }
}
