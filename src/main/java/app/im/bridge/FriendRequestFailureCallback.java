/*
 * Serves as the failed listener of sendFriendRequest's FileMessageSender. It passes the error text
 * to onFailure when a listener exists.
 */
package app.im.bridge;

import app.download.BaseAction;

import imsdk.data.IMMyself;

final class FriendRequestFailureCallback implements BaseAction.ActionFailedListener {
    private final IMMyself.OnActionListener listener;

    FriendRequestFailureCallback(IMMyself.OnActionListener onActionListener) {
        this.listener = onActionListener;
    }

    public final void onActionFailed(String error) {
        if (listener != null) {
            listener.onFailure(error);
        }
    }
}
