/*
 * Turns each IMLoginStatusUpdated notification into connection events by comparing the session's
 * current login status with the one seen on the previous call. The previous status lives only in
 * this instance, so the single instance that ImClient registers is what makes transitions
 * detectable.
 */
package app.im.bridge;

import imsdk.data.IMMyself;

import java.util.Observable;
import java.util.Observer;

/**
 * A drop into Reconnecting is reported as a disconnect, always with false; reaching Logined from
 * Reconnecting or AutoLogining is reported as a reconnect or an auto login.
 */
final class ConnectionChangedObserver implements Observer {
    /**
     * Starts at None, so a first Logined after None fits neither transition and is not reported.
     */
    private IMMyself.LoginStatus lastStatus = IMMyself.LoginStatus.None;

    @Override
    public final void update(Observable observable, Object data) {
        IMMyself.LoginStatus previous = lastStatus;
        lastStatus = ImSessionManager.getInstance().getLoginStatus();
        if (ImSessionManager.getInstance().getLoginStatus() == IMMyself.LoginStatus.Reconnecting) {
            if (ImClient.sOnConnectionChangedListener != null)
                ImClient.sOnConnectionChangedListener.onDisconnected(false);
            if (ImClient.sListener != null)
                ImClient.sListener.onDisconnected(false);
        } else if (lastStatus == IMMyself.LoginStatus.Logined && previous == IMMyself.LoginStatus.Reconnecting) {
            // A reconnect reaches only the connection listener; the catch-all listener is not
            // told.
            if (ImClient.sOnConnectionChangedListener != null)
                ImClient.sOnConnectionChangedListener.onReconnected();
        } else if (lastStatus == IMMyself.LoginStatus.Logined && previous == IMMyself.LoginStatus.AutoLogining) {
            if (ImClient.sOnConnectionChangedListener != null)
                ImClient.sOnConnectionChangedListener.onAutoLoginSuccess();
            if (ImClient.sListener != null)
                ImClient.sListener.onAutoReloginSuccess();
        }
    }
}
