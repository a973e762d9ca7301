package app.im.bridge;

import imsdk.data.IMMyself;

/**
 * Expects a non-null listener. Reports GroupManager.lastError as it stands when run.
 */
final class GroupFailureTask2 implements Runnable {
    private final IMMyself.OnActionListener listener;

    GroupFailureTask2(IMMyself.OnActionListener onActionListener) {
        this.listener = onActionListener;
    }

    public final void run() {
        listener.onFailure(GroupManager.lastError);
    }
}
