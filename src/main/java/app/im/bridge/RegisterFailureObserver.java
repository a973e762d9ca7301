/*
 * Reports a failed register the same way a failed login is reported, but always under the
 * operation name "register": null data becomes an empty error text and a non-String payload is
 * only logged.
 */
package app.im.bridge;

import app.emoji.panel.EmoticonText;

import imsdk.data.IMMyself;

import java.util.Observable;
import java.util.Observer;

final class RegisterFailureObserver implements Observer {
    private final IMMyself.OnActionListener listener;
    private final long timestamp;

    RegisterFailureObserver(IMMyself.OnActionListener listener, long timestamp) {
        this.listener = listener;
        this.timestamp = timestamp;
    }

    @Override
    public final void update(Observable observable, Object data) {
        Object error;
        if (data == null) {
            error = "";
        } else {
            error = data;
        }

        if (!(error instanceof String)) {
            EmoticonText.logError();
        } else {
            ImClient.commonActionFailure(listener, "register", timestamp, (String) error);
        }
    }
}
