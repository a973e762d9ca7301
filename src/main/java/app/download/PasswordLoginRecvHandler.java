package app.download;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * Receive callback for password login and registration by name: keeps the reply for onDone and ends the last step.
 */
class PasswordLoginRecvHandler implements NetworkCodes.JsonRecvCallback {
    private LoginAction login;

    PasswordLoginRecvHandler(LoginAction login) {
        this.login = login;
    }

    @Override
    public final void onRecvEnd(JSONObject json) {
        // A reply for a login that was replaced or has already ended is dropped.
        if (LoginAction.getInstance() != login || login.isOver()) {
            return;
        }
        // Stored before retryNext, which ends the last step.
        login.resultJson = json;
        login.retryNext();
    }
}
