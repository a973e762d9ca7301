/*
 * Reports the end of a member-removal action as onSuccess on an optional listener. A null listener
 * is skipped.
 */
package app.im.bridge;

import app.download.BaseAction;

import imsdk.data.IMMyself;

final class RemoveMemberDoneCallback implements BaseAction.ActionDoneEndListener {
    private final IMMyself.OnActionListener listener;

    RemoveMemberDoneCallback(IMMyself.OnActionListener onActionListener) {
        this.listener = onActionListener;
    }

    public final void onActionDoneEnd() {
        if (listener != null) {
            listener.onSuccess();
        }
    }
}
