/*
 * Posts BuildFriendshipWithUser with the accepted friend request message once the server replies
 * to the friends list addition; the content of the reply is not read.
 */
package app.im.message;

import app.net.socket.NetworkCodes;
import app.storage.NotificationCenter;
import app.message.user.UserMessage;

import org.json.JSONObject;

final class FriendshipListener
    implements NetworkCodes.JsonRecvCallback
{
    @Override
    public final void onRecvEnd(JSONObject reply)
    {
        NotificationCenter.getInstance().postNotification("BuildFriendshipWithUser", message);
    }

    private MessageReceiver host;
    private final UserMessage message;

    FriendshipListener(MessageReceiver host, UserMessage message)
    {
        this.message = message;
    }
}
