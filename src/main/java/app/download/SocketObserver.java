/*
 * Reacts to socket update notices for one LoginAction, and unsubscribes itself once that login is
 * over or replaced. A connected socket during step 1 moves the login to step 2, while a connect
 * notice at any later step fails it with Network Error. A socket in state None is reconnected, and
 * other states are ignored.
 */
package app.download;

import app.im.client.ConnectionManager;
import app.net.socket.TcpConnection;
import app.storage.NotificationCenter;

import java.util.Observable;
import java.util.Observer;

final class SocketObserver implements Observer {
    private LoginAction loginAction;

    SocketObserver(LoginAction action) {
        loginAction = action;
    }

    @Override
    public final void update(Observable observable, Object obj) {
        if (loginAction.isOver() || LoginAction.getInstance() != loginAction) {
            NotificationCenter.getInstance().removeObserver(this);
            return;
        }
        if (ConnectionManager.getInstance().getConnectionState() == TcpConnection.ConnectState.Connected) {
            if (loginAction.getRetryCount() != 1) {
                loginAction.failNetwork();
            } else {
                loginAction.retryNext();
            }
        } else if (ConnectionManager.getInstance().getConnectionState() == TcpConnection.ConnectState.None) {
            ConnectionManager.getInstance().reconnect();
        }
    }
}
