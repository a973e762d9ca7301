/*
 * Runnable that sendHeartbeat posts with a delay. Running it calls sendHeartbeat again, which
 * posts it anew.
 */
package app.im.bridge;

final class HeartbeatTask implements Runnable {
    private ImSessionManager session;

    HeartbeatTask(ImSessionManager session) {
        this.session = session;
    }

    @Override
    public final void run() {
        this.session.sendHeartbeat();
    }
}
