/*
 * Relays send progress to the caller's listener, turning the action's percentage into a fraction;
 * for example, 45.0 becomes 0.45.
 */
package app.im.bridge;

import app.download.BaseAction;

import imsdk.data.IMMyself;

final class BitmapSendProgressListener implements BaseAction.ActionProgressListener {
    private final IMMyself.OnActionProgressListener listener;

    BitmapSendProgressListener(IMMyself.OnActionProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onActionPartiallyDone(double percent) {
        if (this.listener != null) {
            this.listener.onProgress(percent / 100.0);
        }
    }
}
