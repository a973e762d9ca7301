/*
 * Passes a UserMessage delivered by an Observable to the reject callback of
 * UsersRelations.listener, with its sender id, raw content and send time.
 */
package app.im.bridge;

import app.emoji.panel.EmoticonText;
import app.message.user.UserMessage;

import java.util.Observable;
import java.util.Observer;

final class FriendRequestRejectObserver implements Observer
{
    @Override
    public final void update(Observable observable, Object data)
    {
        // Other data types are logged and dropped; with no listener set, nothing is called.
        if (!(data instanceof UserMessage))
        {
            EmoticonText.logError();
            return;
        }

        if (UsersRelations.listener != null)
        {
            UserMessage message = (UserMessage)data;
            UsersRelations.listener.onReceiveRejectToFriendRequest(message.senderId, message.rawContent, message.sendTime);
        }
    }
}
