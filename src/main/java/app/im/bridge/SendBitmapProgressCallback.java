/*
 * Forwards photo upload progress to the caller's progress listener as a fraction.
 */
package app.im.bridge;

import app.download.BaseAction;

import imsdk.data.IMMyself;

final class SendBitmapProgressCallback implements BaseAction.ActionProgressListener {
    private final IMMyself.OnActionProgressListener listener;

    SendBitmapProgressCallback(IMMyself.OnActionProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onActionPartiallyDone(double percent) {
        // The action reports a percentage, so 45.0 becomes 0.45.
        if (listener != null)
            listener.onProgress(percent / 100);
    }
}
