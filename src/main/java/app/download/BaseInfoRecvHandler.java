package app.download;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * Receive callback for the base info request; the command has stored the info. Moves the action to its next step.
 */
final class BaseInfoRecvHandler implements NetworkCodes.JsonRecvCallback {
    private BaseAction action;

    BaseInfoRecvHandler(BaseAction action) {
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
