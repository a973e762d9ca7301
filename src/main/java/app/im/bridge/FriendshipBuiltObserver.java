package app.im.bridge;

import app.emoji.panel.EmoticonText;
import app.message.user.UserMessage;
import app.social.FriendsListData;

import java.util.Observable;
import java.util.Observer;

/**
 * Records a new friendship and notifies the shared listener.
 */
final class FriendshipBuiltObserver implements Observer
{
    @Override
    public final void update(Observable observable, Object data)
    {
        if (!(data instanceof UserMessage))
        {
            EmoticonText.logError();
            return;
        }

        if (UsersRelations.listener != null)
        {
            final UserMessage message = (UserMessage)data;
            // The friend is the receiver of an own agree message and the sender of a received one
            // (received messages have outgoing set).
            final String friendId = message.outgoing ? message.senderId : message.peerId;
            // The friend is added only while a listener is set. With no listener, the local
            // friends list is not updated.
            FriendsListData.getInstance().addPathFirst(friendId);
            UsersRelations.listener.onBuildFriendshipWithUser(friendId, message.sendTime);
        }
    }
}
