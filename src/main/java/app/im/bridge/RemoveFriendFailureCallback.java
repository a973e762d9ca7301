/*
 * Turns a failed network request into one failure message for the caller's listener.
 */
package app.im.bridge;

import app.net.socket.NetworkCodes;

import imsdk.data.IMMyself;

import org.json.JSONObject;

final class RemoveFriendFailureCallback implements NetworkCodes.ResultCallback
{
    @Override
    public final void onCommonFailed(NetworkCodes.ErrorType type, long errorCode, JSONObject replyJson)
    {
        if (this.listener != null)
        {
            // A receive error passes the reply JSON as text, or "Error Code: 12" when the reply is
            // null and the code is 12. Any other error type gives "Network Error.".
            if (type == NetworkCodes.ErrorType.RecvError)
                this.listener.onFailure(replyJson != null ? replyJson.toString() : "Error Code: " + errorCode);
            else
                this.listener.onFailure("Network Error.");
        }
    }

    RemoveFriendFailureCallback(IMMyself.OnActionListener listener)
    {
        this.listener = listener;
    }

    private final IMMyself.OnActionListener listener;
}
