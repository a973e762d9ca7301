/*
 * Answers the login-done topic for one login call: it loads the emoticon faces for the app context
 * and then reports success under the operation name and start time captured when that login began.
 */
package app.im.bridge;

import app.core.AppContext;
import app.emoticon.EmoticonManager;

import imsdk.data.IMMyself;

import java.util.Observable;
import java.util.Observer;

final class LoginSuccessObserver implements Observer {
    private final IMMyself.OnActionListener listener;
    private final String action;
    private final long timestamp;

    LoginSuccessObserver(IMMyself.OnActionListener listener, String action, long timestamp) {
        this.listener = listener;
        this.action = action;
        this.timestamp = timestamp;
    }

    @Override
    public final void update(Observable observable, Object data) {
        // Faces are loaded before success is reported, so listeners run after they are in place.
        EmoticonManager.initFaces(AppContext.getContext());

        ImClient.commonActionSuccess(listener, action, timestamp);
    }
}
