package app.im.message;

import app.net.socket.NetworkCodes;
import app.emoji.panel.EmoticonText;

import org.json.JSONObject;

/**
 * Failure of the friends list add that follows a received agree message; it is only logged.
 */
final class FriendListAddListener
    implements NetworkCodes.ResultCallback
{
    @Override
    public final void onCommonFailed(NetworkCodes.ErrorType type, long errorCode, JSONObject errorData)
    {
        // Type, code and data are all ignored; every failure produces the same log call.
        EmoticonText.logError();
    }

    private MessageReceiver host;

    FriendListAddListener(MessageReceiver host)
    {
        this.host = host;
    }
}
