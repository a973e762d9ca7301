package app.download;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * Receive callback for session login (reconnect and auto login): keeps the reply for onDone and ends the last step.
 */
final class ReconnectRecvHandler implements NetworkCodes.JsonRecvCallback {
    private LoginAction login;

    ReconnectRecvHandler(LoginAction login) {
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
