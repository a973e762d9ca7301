package app.download;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * Receive callback for the uid request; the command has cached the mapping. Moves the action to its next step.
 */
class UidRecvHandler implements NetworkCodes.JsonRecvCallback {
    private BaseAction action;

    UidRecvHandler(BaseAction action) {
        this.action = action;
    }

    @Override
    public final void onRecvEnd(JSONObject json) {
        // A reply arriving after the action is over does not advance it again.
        if (action.isOver()) {
            return;
        }
        action.retryNext();
    }
}
