/*
 * When the recent-chats request gets a reply, sets recentInited and calls trySave, which saves
 * once all four session steps are set. The reply body is not read.
 */
package app.im.bridge;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

final class RecentChatsDoneCallback implements NetworkCodes.JsonRecvCallback {
    private ImSessionManager session;

    RecentChatsDoneCallback(ImSessionManager session) {
        this.session = session;
    }

    @Override
    public final void onRecvEnd(JSONObject ignored) {
        this.session.recentInited = true;
        this.session.trySave();
    }
}
