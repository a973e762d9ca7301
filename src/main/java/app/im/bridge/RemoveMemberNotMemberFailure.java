/*
 * Reports GroupManager.lastError as read when run. The listener must be non-null, since no check
 * is made.
 */
package app.im.bridge;

import imsdk.data.IMMyself;

final class RemoveMemberNotMemberFailure implements Runnable {
    private final IMMyself.OnActionListener listener;

    RemoveMemberNotMemberFailure(IMMyself.OnActionListener onActionListener) {
        this.listener = onActionListener;
    }

    public final void run() {
        listener.onFailure(GroupManager.lastError);
    }
}
