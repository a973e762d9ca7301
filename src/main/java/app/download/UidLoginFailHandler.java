package app.download;

import app.im.client.ConnectionManager;
import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * Failure callback for login by uid. Code 100 becomes "Wrong Password"; other server codes end the
 * login with the error data or the code.
 */
final class UidLoginFailHandler implements NetworkCodes.ResultCallback {
    private LoginAction login;

    UidLoginFailHandler(LoginAction login) {
        this.login = login;
    }

    @Override
    public final void onCommonFailed(NetworkCodes.ErrorType errorType, long errorCode, JSONObject errorData) {
        if (LoginAction.getInstance() != login || login.isOver()) {
            return;
        }
        // Transport failures only reconnect; the action stays open until a retry or the timeout
        // ends it.
        if (errorType == NetworkCodes.ErrorType.RecvError) {
            if (errorCode == 100) {
                login.finishWithError("Wrong Password");
            } else {
                login.finishWithError(errorData != null ? errorData.toString() : "Error code:" + errorCode);
            }
        } else {
            ConnectionManager.getInstance().reconnect();
        }
    }
}
