package app.download;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * Receive callback for the cid request; the command has cached the name. Moves the action to its next step.
 */
final class CidRecvHandler implements NetworkCodes.JsonRecvCallback {
    private BaseAction action;

    CidRecvHandler(BaseAction action) {
        this.action = action;
    }

    @Override
    public final void onRecvEnd(JSONObject json) {
        if (action.isOver()) {
            return;
        }
        action.retryNext();
    }
}
