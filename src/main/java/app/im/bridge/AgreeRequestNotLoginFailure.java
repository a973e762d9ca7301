/*
 * Posted by agreeFriendRequest before login. It has no null check, so it relies on the caller
 * posting it only with a listener.
 */
package app.im.bridge;

import imsdk.data.IMMyself;

final class AgreeRequestNotLoginFailure implements Runnable {
    private final IMMyself.OnActionListener listener;

    AgreeRequestNotLoginFailure(IMMyself.OnActionListener onActionListener) {
        this.listener = onActionListener;
    }

    public final void run() {
        listener.onFailure(UsersRelations.lastError);
    }
}
