/*
 * Runnable that passes UsersRelations.lastError, read at run time, to a listener's onFailure; the
 * listener must not be null.
 */
package app.im.bridge;

import imsdk.data.IMMyself;

final class NotBlacklistedFailure implements Runnable {
    private final IMMyself.OnActionListener listener;

    NotBlacklistedFailure(IMMyself.OnActionListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.onFailure(UsersRelations.lastError);
    }
}
