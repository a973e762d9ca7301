/*
 * Reports an action error to two receivers: the optional per-call progress listener gets the error
 * text, and ImClient's static listener, when set, gets it tagged "SendBitmap" with the request id
 * given at construction.
 */
package app.im.bridge;

import app.download.BaseAction;

import imsdk.data.IMMyself;

final class SendBitmapCallback implements BaseAction.ActionErrorListener {
    private final IMMyself.OnActionProgressListener listener;
    private final long requestId;

    SendBitmapCallback(IMMyself.OnActionProgressListener listener, long requestId) {
        this.listener = listener;
        this.requestId = requestId;
    }

    @Override
    public final void onError(String error) {
        if (this.listener != null) {
            this.listener.onFailure(error);
        }
        if (ImClient.sListener != null) {
            ImClient.sListener.onActionFailure("SendBitmap", error, this.requestId);
        }
    }
}
