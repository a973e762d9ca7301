/*
 * Passes the error text of a failed action to the caller's listener unchanged, unless that
 * listener is null.
 */
package app.im.bridge;

import app.download.BaseAction;

import imsdk.data.IMMyself;

final class BuildFriendshipFailureCallback implements BaseAction.ActionFailedListener
{
    @Override
    public final void onActionFailed(String errorString)
    {
        if (this.listener != null)
            this.listener.onFailure(errorString);
    }

    BuildFriendshipFailureCallback(IMMyself.OnActionListener listener)
    {
        this.listener = listener;
    }

    private final IMMyself.OnActionListener listener;
}
