/*
 * Observer that the session registers for the "heartbeat" notification. Each notification calls
 * sendHeartbeat, which also cancels and re-posts the delayed heartbeat runnable.
 */
package app.im.bridge;

import java.util.Observable;
import java.util.Observer;

final class HeartbeatObserver implements Observer {
    private ImSessionManager session;

    HeartbeatObserver(ImSessionManager session) {
        this.session = session;
    }

    @Override
    public final void update(Observable observable, Object data) {
        this.session.sendHeartbeat();
    }
}
