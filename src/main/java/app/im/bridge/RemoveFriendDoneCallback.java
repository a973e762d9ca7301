/*
 * Reports success to the caller's listener once a JSON reply is received. The reply itself is
 * ignored, and a null listener is skipped.
 */
package app.im.bridge;

import app.net.socket.NetworkCodes;

import imsdk.data.IMMyself;

import org.json.JSONObject;

final class RemoveFriendDoneCallback implements NetworkCodes.JsonRecvCallback
{
    @Override
    public final void onRecvEnd(JSONObject json)
    {
        if (this.listener != null)
            this.listener.onSuccess();
    }

    RemoveFriendDoneCallback(IMMyself.OnActionListener listener)
    {
        this.listener = listener;
    }

    private final IMMyself.OnActionListener listener;
}
