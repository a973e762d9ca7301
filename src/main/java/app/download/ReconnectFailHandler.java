/*
 * Handles a failed session login for Reconnect and AutoLogin. Server error 100 becomes Wrong
 * Password and 14 becomes Login Conflict, the two messages that LoginAction.onFailed treats as
 * final. Other server errors pass on the reply text or Error code:N, and transport errors trigger
 * a reconnect.
 */
package app.download;

import app.im.client.ConnectionManager;
import app.net.socket.NetworkCodes;

import org.json.JSONObject;

final class ReconnectFailHandler implements NetworkCodes.ResultCallback {
    private LoginAction login;

    ReconnectFailHandler(LoginAction login) {
        this.login = login;
    }

    @Override
    public final void onCommonFailed(NetworkCodes.ErrorType errorType, long errorCode, JSONObject errorData) {
        if (LoginAction.getInstance() != login || login.isOver()) {
            return;
        }
        if (errorType == NetworkCodes.ErrorType.RecvError) {
            if (errorCode == 100) {
                login.finishWithError("Wrong Password");
            } else if (errorCode == 14) {
                login.finishWithError("Login Conflict");
            } else {
                login.finishWithError(errorData != null ? errorData.toString() : "Error code:" + errorCode);
            }
        } else {
            ConnectionManager.getInstance().reconnect();
        }
    }
}
