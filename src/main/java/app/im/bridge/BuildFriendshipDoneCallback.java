/*
 * Reports the end of a download-style action to the caller's listener as success. The end carries
 * no data, and a null listener is skipped.
 */
package app.im.bridge;

import app.download.BaseAction;

import imsdk.data.IMMyself;

final class BuildFriendshipDoneCallback implements BaseAction.ActionDoneEndListener
{
    @Override
    public final void onActionDoneEnd()
    {
        if (this.listener != null)
            this.listener.onSuccess();
    }

    BuildFriendshipDoneCallback(IMMyself.OnActionListener listener)
    {
        this.listener = listener;
    }

    private final IMMyself.OnActionListener listener;
}
