/*
 * Delivers the bitmap and raw bytes held by a GroupPhotoTask to a bitmap request listener once the
 * download action ends.
 */
package app.im.bridge;

import app.download.BaseAction;
import app.group.avatar.GroupPhotoTask;

import imsdk.data.mainphoto.IMSDKMainPhoto;

final class BitmapSuccessRelay implements BaseAction.ActionDoneEndListener
{
    BitmapSuccessRelay(IMSDKMainPhoto.OnBitmapRequestProgressListener listener, GroupPhotoTask result)
    {
        this.listener = listener;
        this.result = result;
    }

    @Override
    public final void onActionDoneEnd()
    {
        // The task's fields are read at this call, not at construction, so the values set by then
        // are the ones passed.
        if (this.listener != null)
            this.listener.onSuccess(this.result.bitmap, this.result.bytes);
    }

    private final IMSDKMainPhoto.OnBitmapRequestProgressListener listener;
    private final GroupPhotoTask result;
}
