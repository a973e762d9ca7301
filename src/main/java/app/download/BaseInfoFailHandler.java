package app.download;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * Failure callback for the base info request; ends the action through onNetworkError.
 */
final class BaseInfoFailHandler implements NetworkCodes.ResultCallback {
    private BaseAction action;

    BaseInfoFailHandler(BaseAction action) {
        this.action = action;
    }

    @Override
    public final void onCommonFailed(NetworkCodes.ErrorType errorType, long errorCode, JSONObject errorData) {
        action.onNetworkError(errorType);
    }
}
