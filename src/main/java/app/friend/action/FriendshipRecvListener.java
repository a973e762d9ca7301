/*
 * Handles the server reply to the friends list add sent by AgreeFriendRequest. It posts a
 * BuildFriendshipWithUser notification carrying the agree message, then finishes the request if
 * the message was already sent, or else marks the friend as added.
 */
package app.friend.action;

import app.net.socket.NetworkCodes.JsonRecvCallback;
import app.storage.NotificationCenter;
import app.message.user.UserMessage;

import org.json.JSONObject;

final class FriendshipRecvListener implements JsonRecvCallback {
    private AgreeFriendRequest owner;
    private final UserMessage request;

    FriendshipRecvListener(AgreeFriendRequest owner, UserMessage request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void onRecvEnd(JSONObject json) {
        NotificationCenter.getInstance().postNotification("BuildFriendshipWithUser", this.request);
        if (this.owner.messageSent) {
            this.owner.finishOk();
        } else {
            this.owner.friendAdded = true;
        }
    }
}
