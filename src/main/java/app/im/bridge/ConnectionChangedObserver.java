package app.im.bridge;

import imsdk.data.IMMyself;

import java.util.Observable;
import java.util.Observer;

/**
 * Only a drop into Reconnecting is reported as a disconnect, always with false.
 */
final class ConnectionChangedObserver implements Observer {
    @Override
    public final void update(Observable observable, Object data) {
        if (ImSessionManager.getInstance().getLoginStatus() == IMMyself.LoginStatus.Reconnecting) {
            if (ImClient.sOnConnectionChangedListener != null)
                ImClient.sOnConnectionChangedListener.onDisconnected(false);
            if (ImClient.sListener != null)
                ImClient.sListener.onDisconnected(false);
        }
    }
}
