/*
 * When the recent-chats request fails, does the same as success: it sets recentInited and calls
 * trySave, so this error never blocks the session save.
 */
package app.im.bridge;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

final class RecentChatsFailCallback implements NetworkCodes.ResultCallback {
    private ImSessionManager session;

    RecentChatsFailCallback(ImSessionManager session) {
        this.session = session;
    }

    @Override
    public final void onCommonFailed(NetworkCodes.ErrorType type, long errorCode, JSONObject replyJson) {
        this.session.recentInited = true;
        this.session.trySave();
    }
}
