/*
 * Receives the server blacklist reply for FriendListSync and appends each uid from the uidlist
 * array to blacklistIds. It pairs with the friends reply through two flags, so the later of the
 * two replies calls retryNext.
 */
package app.friend.action;

import app.net.socket.NetworkCodes.JsonRecvCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BlacklistIdsRecvListener implements JsonRecvCallback {
    private FriendListSync owner;

    BlacklistIdsRecvListener(FriendListSync owner) {
        this.owner = owner;
    }

    @Override
    public void onRecvEnd(JSONObject json) throws JSONException {
        // A non-empty list means a blacklist reply was already handled, so a second reply fails
        // the sync.
        if (this.owner.blacklistIds.size() != 0) {
            this.owner.failWithSdkError();
            return;
        }
        JSONArray blacklistIdList = json.getJSONArray("uidlist");
        for (int i = 0; i < blacklistIdList.length(); i++) {
            this.owner.blacklistIds.add(Long.valueOf(blacklistIdList.getLong(i)));
        }
        if (this.owner.friendsLoaded) {
            this.owner.retryNext();
        } else {
            this.owner.blacklistLoaded = true;
        }
    }
}
