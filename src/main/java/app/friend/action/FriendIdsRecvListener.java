/*
 * Receives the server friends list reply for FriendListSync and appends each uid from the uidlist
 * array to friendIds. It pairs with the blacklist reply through two flags, so the later reply
 * calls retryNext.
 */
package app.friend.action;

import app.net.socket.NetworkCodes.JsonRecvCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FriendIdsRecvListener implements JsonRecvCallback {
    private FriendListSync owner;

    FriendIdsRecvListener(FriendListSync owner) {
        this.owner = owner;
    }

    @Override
    public void onRecvEnd(JSONObject json) throws JSONException {
        // A non-empty list means a friends reply was already handled, so a second reply fails the
        // sync.
        if (this.owner.friendIds.size() != 0) {
            this.owner.failWithSdkError();
            return;
        }
        JSONArray friendIdList = json.getJSONArray("uidlist");
        for (int i = 0; i < friendIdList.length(); i++) {
            this.owner.friendIds.add(Long.valueOf(friendIdList.getLong(i)));
        }
        if (this.owner.blacklistLoaded) {
            this.owner.retryNext();
        } else {
            this.owner.friendsLoaded = true;
        }
    }
}
