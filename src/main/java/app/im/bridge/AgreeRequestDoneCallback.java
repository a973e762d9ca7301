/*
 * Reports the end of an agree-to-friend-request action as onSuccess. agreeFriendRequest may pass a
 * null listener, and the guard absorbs that.
 */
package app.im.bridge;

import app.download.BaseAction;

import imsdk.data.IMMyself;

final class AgreeRequestDoneCallback implements BaseAction.ActionDoneEndListener {
    private final IMMyself.OnActionListener listener;

    AgreeRequestDoneCallback(IMMyself.OnActionListener onActionListener) {
        this.listener = onActionListener;
    }

    public final void onActionDoneEnd() {
        if (listener != null) {
            listener.onSuccess();
        }
    }
}
