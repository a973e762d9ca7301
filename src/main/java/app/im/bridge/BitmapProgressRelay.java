/*
 * Passes a download action's progress to a bitmap request listener, scaled from percent to a
 * fraction.
 */
package app.im.bridge;

import app.download.BaseAction;

import imsdk.data.mainphoto.IMSDKMainPhoto;

final class BitmapProgressRelay implements BaseAction.ActionProgressListener
{
    @Override
    public final void onActionPartiallyDone(double progressPercentage)
    {
        // So 100.0 becomes 1.0; nothing is sent when the listener is null.
        if (this.listener != null)
            this.listener.onProgress(progressPercentage / 100.0);
    }

    BitmapProgressRelay(IMSDKMainPhoto.OnBitmapRequestProgressListener listener)
    {
        this.listener = listener;
    }

    private final IMSDKMainPhoto.OnBitmapRequestProgressListener listener;
}
