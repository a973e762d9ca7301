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
            // The friend is added only while a listener is set. With no listener, the local
            // friends list is not updated.
            FriendsListData.getInstance().addFriend(message.peerId);
            UsersRelations.listener.onBuildFriendshipWithUser(message.peerId, message.sendTime);
        }
    }
}
