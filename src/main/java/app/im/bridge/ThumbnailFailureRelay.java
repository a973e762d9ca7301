/*
 * Forwards the error text of a failed download action to a bitmap request listener. The failure is
 * dropped when the listener is null.
 */
package app.im.bridge;

import app.download.BaseAction;

import imsdk.data.mainphoto.IMSDKMainPhoto;

final class ThumbnailFailureRelay implements BaseAction.ActionFailedListener
{
    @Override
    public final void onActionFailed(String errorString)
    {
        if (this.listener != null)
            this.listener.onFailure(errorString);
    }

    ThumbnailFailureRelay(IMSDKMainPhoto.OnBitmapRequestProgressListener listener)
    {
        this.listener = listener;
    }

    private final IMSDKMainPhoto.OnBitmapRequestProgressListener listener;
}
