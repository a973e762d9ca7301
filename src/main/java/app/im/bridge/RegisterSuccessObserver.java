/*
 * Answers the login-done topic for a register call by reporting success under "register" and the
 * call's start time; unlike a login success, it loads no emoticon faces.
 */
package app.im.bridge;

import imsdk.data.IMMyself;

import java.util.Observable;
import java.util.Observer;

final class RegisterSuccessObserver implements Observer {
    private final IMMyself.OnActionListener listener;
    private final long timestamp;

    RegisterSuccessObserver(IMMyself.OnActionListener listener, long timestamp) {
        this.listener = listener;
        this.timestamp = timestamp;
    }

    @Override
    public final void update(Observable observable, Object data) {
        ImClient.commonActionSuccess(listener, "register", timestamp);
    }
}
