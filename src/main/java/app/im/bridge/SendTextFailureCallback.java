/*
 * Passes a text send's error text to commonActionFailure under "sendText" and the send's start
 * time, so it reaches both listeners only on the main thread.
 */
package app.im.bridge;

import app.download.BaseAction;

import imsdk.data.IMMyself;

final class SendTextFailureCallback implements BaseAction.ActionErrorListener {
    private final IMMyself.OnActionListener listener;
    private final long timestamp;

    SendTextFailureCallback(IMMyself.OnActionListener listener, long timestamp) {
        this.listener = listener;
        this.timestamp = timestamp;
    }

    @Override
    public final void onError(String error) {
        ImClient.commonActionFailure(listener, "sendText", timestamp, error);
    }
}
