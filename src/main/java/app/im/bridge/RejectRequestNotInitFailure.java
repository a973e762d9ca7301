/*
 * Posted by rejectFriendRequest when the relations module is not ready. It reports lastError and
 * requires a non-null listener.
 */
package app.im.bridge;

import imsdk.data.IMMyself;

final class RejectRequestNotInitFailure implements Runnable {
    private final IMMyself.OnActionListener listener;

    RejectRequestNotInitFailure(IMMyself.OnActionListener onActionListener) {
        this.listener = onActionListener;
    }

    public final void run() {
        listener.onFailure(UsersRelations.lastError);
    }
}
