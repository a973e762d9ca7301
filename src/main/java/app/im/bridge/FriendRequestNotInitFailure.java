/*
 * Passes UsersRelations.lastError, read at run time, to the listener's onFailure. No null check
 * guards the listener.
 */
package app.im.bridge;

import imsdk.data.IMMyself;

final class FriendRequestNotInitFailure implements Runnable {
    FriendRequestNotInitFailure(IMMyself.OnActionListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.onFailure(UsersRelations.lastError);
    }

    private final IMMyself.OnActionListener listener;
}
