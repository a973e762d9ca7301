/*
 * Reports a failed login to the caller's listener and the catch-all listener through
 * commonActionFailure, with the operation name and start time captured when the login began. A
 * null payload is reported as an empty error text; a payload that is not a String is only logged
 * and no listener is told.
 */
package app.im.bridge;

import app.emoji.panel.EmoticonText;

import imsdk.data.IMMyself;

import java.util.Observable;
import java.util.Observer;

final class LoginFailureObserver implements Observer {
    private final IMMyself.OnActionListener listener;
    private final String action;
    private final long timestamp;

    LoginFailureObserver(IMMyself.OnActionListener listener, String action, long timestamp) {
        this.listener = listener;
        this.action = action;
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
            ImClient.commonActionFailure(listener, action, timestamp, (String) error);
        }
    }
}
