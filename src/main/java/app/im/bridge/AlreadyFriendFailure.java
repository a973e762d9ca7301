/*
 * Posted by sendFriendRequest when isFriend is already true. It reports UsersRelations.lastError
 * and requires a non-null listener.
 */
package app.im.bridge;

import imsdk.data.IMMyself;

final class AlreadyFriendFailure implements Runnable {
    private final IMMyself.OnActionListener listener;

    AlreadyFriendFailure(IMMyself.OnActionListener onActionListener) {
        this.listener = onActionListener;
    }

    public final void run() {
        listener.onFailure(UsersRelations.lastError);
    }
}
