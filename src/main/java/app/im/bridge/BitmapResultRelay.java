/*
 * Delivers the bitmap and raw bytes held by a GroupAvatarTask to a bitmap request listener once
 * the download action ends.
 */
package app.im.bridge;

import app.download.BaseAction;
import app.group.avatar.GroupAvatarTask;

import imsdk.data.mainphoto.IMSDKMainPhoto;

final class BitmapResultRelay implements BaseAction.ActionDoneEndListener
{
    BitmapResultRelay(IMSDKMainPhoto.OnBitmapRequestProgressListener listener, GroupAvatarTask result)
    {
        this.listener = listener;
        this.result = result;
    }

    @Override
    public final void onActionDoneEnd()
    {
        // The task's fields are read only when the action ends, so the values set by then are the
        // ones passed.
        if (this.listener != null)
            this.listener.onSuccess(this.result.bitmap, this.result.bytes);
    }

    private final IMSDKMainPhoto.OnBitmapRequestProgressListener listener;
    private final GroupAvatarTask result;
}
