/*
 * Runnable that passes UsersRelations.lastError, read when it runs, to the onFailure method of a
 * listener that must be non-null.
 */
package app.im.bridge;

import imsdk.data.IMMyself;

final class RemoveFromBlacklistInvalidIdFailure implements Runnable {
    private final IMMyself.OnActionListener listener;

    RemoveFromBlacklistInvalidIdFailure(IMMyself.OnActionListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.onFailure(UsersRelations.lastError);
    }
}
