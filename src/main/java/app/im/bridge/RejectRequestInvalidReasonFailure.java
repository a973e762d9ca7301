/*
 * Posted by rejectFriendRequest when checkReason fails. It reports UsersRelations.lastError as it
 * reads when run, and needs a listener.
 */
package app.im.bridge;

import imsdk.data.IMMyself;

final class RejectRequestInvalidReasonFailure implements Runnable {
    private final IMMyself.OnActionListener listener;

    RejectRequestInvalidReasonFailure(IMMyself.OnActionListener onActionListener) {
        this.listener = onActionListener;
    }

    public final void run() {
        listener.onFailure(UsersRelations.lastError);
    }
}
