package app.im.bridge;

import imsdk.data.IMMyself;

/**
 * Expects a non-null listener. Reports GroupManager.lastError as it stands when run.
 */
final class GroupFailureTask5 implements Runnable {
    private final IMMyself.OnActionListener listener;

    GroupFailureTask5(IMMyself.OnActionListener onActionListener) {
        this.listener = onActionListener;
    }

    public final void run() {
        listener.onFailure(GroupManager.lastError);
    }
}
