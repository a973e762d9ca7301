/*
 * When the user info reply for FriendListSync arrives, ignores its contents and calls
 * updateRetry(2) on the sync.
 */
package app.friend.action;

import app.net.socket.NetworkCodes.JsonRecvCallback;

import org.json.JSONObject;

final class FriendSyncDoneListener implements JsonRecvCallback {
    private FriendListSync owner;

    FriendSyncDoneListener(FriendListSync owner) {
        this.owner = owner;
    }

    @Override
    public void onRecvEnd(JSONObject json) {
        this.owner.updateRetry(2);
    }
}
