/*
 * Runnable that reports GroupManager.lastError to an action listener. The error is read when run
 * executes, not when the task is built, and the listener must be non-null.
 */
package app.im.bridge;

import imsdk.data.IMMyself;

final class FailureNotifyTask implements Runnable {
    private final IMMyself.OnActionListener listener;

    FailureNotifyTask(IMMyself.OnActionListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.onFailure(GroupManager.lastError);
    }
}
