/*
 * Runs later and hands GroupManager.lastError to onFailure. It performs no null check, so it needs
 * a listener.
 */
package app.im.bridge;

import imsdk.data.IMMyself;

final class RemoveMemberInvalidUserIdFailure implements Runnable {
    private final IMMyself.OnActionListener listener;

    RemoveMemberInvalidUserIdFailure(IMMyself.OnActionListener onActionListener) {
        this.listener = onActionListener;
    }

    public final void run() {
        listener.onFailure(GroupManager.lastError);
    }
}
