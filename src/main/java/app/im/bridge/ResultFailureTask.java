/*
 * Reports GroupManager.lastError, read when the task runs rather than when it is queued, to the
 * listener's onFailure.
 */
package app.im.bridge;

import imsdk.data.IMMyself;

final class ResultFailureTask implements Runnable {
    private final IMMyself.OnActionResultListener listener;

    ResultFailureTask(IMMyself.OnActionResultListener onActionResultListener) {
        this.listener = onActionResultListener;
    }

    public final void run() {
        listener.onFailure(GroupManager.lastError);
    }
}
