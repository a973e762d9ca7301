/*
 * Passes a UserMessage delivered by an Observable to the agree callback of
 * UsersRelations.listener, with its sender id and send time.
 */
package app.im.bridge;

import app.emoji.panel.EmoticonText;
import app.message.user.UserMessage;

import java.util.Observable;
import java.util.Observer;

final class FriendRequestAgreeObserver implements Observer
{
    @Override
    public final void update(Observable observable, Object data)
    {
        // Data that is not a UserMessage is logged and ignored.
        if (!(data instanceof UserMessage))
        {
            EmoticonText.logError();
            return;
        }

        if (UsersRelations.listener != null)
        {
            UserMessage message = (UserMessage)data;
            UsersRelations.listener.onReceiveAgreeToFriendRequest(message.senderId, message.sendTime);
        }
    }
}
