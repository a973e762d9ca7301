/*
 * Passes an action's onError text to the listener's onFailure. When the listener is null, the
 * error is dropped without effect.
 */
package app.im.bridge;

import app.download.BaseAction;

import imsdk.data.IMMyself;

final class SendGroupTextFailureCallback implements BaseAction.ActionErrorListener {
    private final IMMyself.OnActionListener listener;

    SendGroupTextFailureCallback(IMMyself.OnActionListener onActionListener) {
        this.listener = onActionListener;
    }

    @Override
    public final void onError(String error) {
        if (this.listener != null) {
            this.listener.onFailure(error);
        }
    }
}
