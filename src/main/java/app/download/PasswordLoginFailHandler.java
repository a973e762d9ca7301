/*
 * Handles a failed password, uid or one-key login request for the current LoginAction. Server
 * error 100 ends the login with Wrong Password, and other server errors end it with the reply text
 * or its code, e.g. Error code:7. Transport errors only trigger a reconnect.
 */
package app.download;

import app.im.client.ConnectionManager;
import app.net.socket.NetworkCodes;

import org.json.JSONObject;

class PasswordLoginFailHandler implements NetworkCodes.ResultCallback {
    private LoginAction login;

    PasswordLoginFailHandler(LoginAction loginAction) {
        this.login = loginAction;
    }

    @Override
    public final void onCommonFailed(NetworkCodes.ErrorType errorType, long error, JSONObject json) {
        // Replies for a replaced or finished login are ignored.
        if (LoginAction.getInstance() != login || login.isOver()) {
            return;
        }
        if (errorType == NetworkCodes.ErrorType.RecvError) {
            if (error == 100) {
                login.finishWithError("Wrong Password");
            } else {
                login.finishWithError(json != null ? json.toString() : "Error code:" + error);
            }
        } else {
            ConnectionManager.getInstance().reconnect();
        }
    }
}
