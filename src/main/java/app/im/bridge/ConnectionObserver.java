/*
 * Reacts to any notification, ignoring its arguments, by tearing down a logged-in session. The
 * login status goes to None, the connection manager disconnects, and both the connection listener
 * and the general listener get onDisconnected(true). When the session is not logged in, nothing
 * happens.
 */
package app.im.bridge;

import app.im.client.ConnectionManager;

import imsdk.data.IMMyself;

import java.util.Observable;
import java.util.Observer;

final class ConnectionObserver implements Observer {
    ConnectionObserver() {
    }

    @Override
    public final void update(Observable observable, Object object) {
        if (ImSessionManager.getInstance().isLoggedIn()) {
            ImSessionManager.getInstance().setLoginStatus(IMMyself.LoginStatus.None);
            ConnectionManager.getInstance().disconnect();
            if (ImClient.sOnConnectionChangedListener != null) {
                ImClient.sOnConnectionChangedListener.onDisconnected(true);
            }
            if (ImClient.sListener != null) {
                ImClient.sListener.onDisconnected(true);
            }
        }
    }
}
