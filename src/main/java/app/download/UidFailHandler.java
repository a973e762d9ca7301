package app.download;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * Failure callback for the uid request; ends the action through onNetworkError.
 */
class UidFailHandler implements NetworkCodes.ResultCallback {
    private BaseAction action;

    UidFailHandler(BaseAction action) {
        this.action = action;
    }

    @Override
    public final void onCommonFailed(NetworkCodes.ErrorType errorType, long errorCode, JSONObject errorData) {
        // Only the error type reaches the action. errorCode and errorData are dropped.
        action.onNetworkError(errorType);
    }
}
