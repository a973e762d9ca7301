package app.download;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * Receive callback for login by uid: keeps the reply for onDone and ends the last step.
 */
final class UidLoginRecvHandler implements NetworkCodes.JsonRecvCallback {
    private LoginAction login;

    UidLoginRecvHandler(LoginAction login) {
        this.login = login;
    }

    @Override
    public final void onRecvEnd(JSONObject json) {
        if (LoginAction.getInstance() != login || login.isOver()) {
            return;
        }
        login.resultJson = json;
        login.retryNext();
    }
}
