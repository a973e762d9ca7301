/*
 * Passes a failed action's error text to the listener's onFailure. When the listener is null, the
 * failure is dropped silently.
 */
package app.im.bridge;

import app.download.BaseAction;

import imsdk.data.IMMyself;

final class RemoveMemberFailureCallback implements BaseAction.ActionFailedListener {
    private final IMMyself.OnActionListener listener;

    RemoveMemberFailureCallback(IMMyself.OnActionListener onActionListener) {
        this.listener = onActionListener;
    }

    public final void onActionFailed(String error) {
        if (listener != null) {
            listener.onFailure(error);
        }
    }
}
