package app.download;

import app.im.client.ConnectionManager;
import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * Failure callback for one-key registration. Code 100 means a wrong password, which also ends a
 * session in LoginAction.onFailed.
 */
final class OneKeyFailHandler implements NetworkCodes.ResultCallback {
    private LoginAction login;

    OneKeyFailHandler(LoginAction login) {
        this.login = login;
    }

    @Override
    public final void onCommonFailed(NetworkCodes.ErrorType errorType, long errorCode, JSONObject errorData) {
        if (LoginAction.getInstance() != login || login.isOver()) {
            return;
        }
        // Server replies end the login; transport failures reconnect and leave the action running,
        // to be retried or to time out.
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
