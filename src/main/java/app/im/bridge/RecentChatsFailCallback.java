package app.im.bridge;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * Failure still finishes the recent stage and tries the one-time save.
 */
final class RecentChatsFailCallback implements NetworkCodes.ResultCallback {
    private ImSessionManager session;

    RecentChatsFailCallback(ImSessionManager session) {
        this.session = session;
    }

    @Override
    public final void onCommonFailed(NetworkCodes.ErrorType ignored1, long heartBeat, JSONObject ignored2) {
        this.session.recentInited = true;
        this.session.trySave();
    }
}
