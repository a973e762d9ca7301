/*
 * Forwards the error string from an action's onError to the listener's onFailure.
 * agreeFriendRequest wires it as the error listener, possibly with a null listener.
 */
package app.im.bridge;

import app.download.BaseAction;

import imsdk.data.IMMyself;

final class AgreeRequestFailureCallback implements BaseAction.ActionErrorListener {
    private final IMMyself.OnActionListener listener;

    AgreeRequestFailureCallback(IMMyself.OnActionListener onActionListener) {
        this.listener = onActionListener;
    }

    @Override
    public final void onError(String error) {
        if (listener != null) {
            listener.onFailure(error);
        }
    }
}
