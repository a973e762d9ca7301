/*
 * Adapts a group action's failure to the caller's OnActionListener and forwards the error string
 * unchanged; with a null listener the failure is dropped.
 */
package app.im.bridge;

import app.download.BaseAction;

import imsdk.data.IMMyself;

final class GroupActionFailureCallback implements BaseAction.ActionFailedListener {
    private final IMMyself.OnActionListener listener;

    GroupActionFailureCallback(IMMyself.OnActionListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onActionFailed(String error) {
        if (this.listener != null) {
            this.listener.onFailure(error);
        }
    }
}
