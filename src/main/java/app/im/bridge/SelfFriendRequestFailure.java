/*
 * Posted by sendFriendRequest when the target is the current user. It reports
 * UsersRelations.lastError and needs a listener.
 */
package app.im.bridge;

import imsdk.data.IMMyself;

final class SelfFriendRequestFailure implements Runnable {
    private final IMMyself.OnActionListener listener;

    SelfFriendRequestFailure(IMMyself.OnActionListener onActionListener) {
        this.listener = onActionListener;
    }

    public final void run() {
        listener.onFailure(UsersRelations.lastError);
    }
}
