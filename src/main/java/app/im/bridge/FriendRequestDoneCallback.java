/*
 * Reports the end of sendFriendRequest's FileMessageSender as onSuccess, and skips the call when
 * the listener given to sendFriendRequest was null.
 */
package app.im.bridge;

import app.download.BaseAction;

import imsdk.data.IMMyself;

final class FriendRequestDoneCallback implements BaseAction.ActionDoneEndListener {
    private final IMMyself.OnActionListener listener;

    FriendRequestDoneCallback(IMMyself.OnActionListener onActionListener) {
        this.listener = onActionListener;
    }

    public final void onActionDoneEnd() {
        if (listener != null) {
            listener.onSuccess();
        }
    }
}
