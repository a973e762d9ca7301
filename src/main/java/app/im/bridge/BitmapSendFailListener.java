/*
 * Error callback for a bitmap send. It passes the error string to the caller's progress listener,
 * if present, and to GroupManager.groupActionsListener as a "SendBitmap" failure with the request
 * id, which pairs the failure with its request.
 */
package app.im.bridge;

import app.download.BaseAction;

import imsdk.data.IMMyself;

final class BitmapSendFailListener implements BaseAction.ActionErrorListener {
    private final IMMyself.OnActionProgressListener listener;
    private final long requestId;

    BitmapSendFailListener(IMMyself.OnActionProgressListener listener, long requestId) {
        this.listener = listener;
        this.requestId = requestId;
    }

    @Override
    public final void onError(String error) {
        if (this.listener != null) {
            this.listener.onFailure(error);
        }
        if (GroupManager.groupActionsListener != null) {
            GroupManager.groupActionsListener.onActionFailure("SendBitmap", error, this.requestId);
        }
    }
}
