/*
 * Reports GroupManager.lastError as it stands at run time. It requires a non-null listener because
 * no check is made.
 */
package app.im.bridge;

import imsdk.data.IMMyself;

final class SendGroupTextInvalidGroupIdFailure implements Runnable {
    private final IMMyself.OnActionListener listener;

    SendGroupTextInvalidGroupIdFailure(IMMyself.OnActionListener onActionListener) {
        this.listener = onActionListener;
    }

    public final void run() {
        listener.onFailure(GroupManager.lastError);
    }
}
