/*
 * Reacts to each SOCKET_UPDATED notification by checking that the shared LoginAction fits the
 * session's login status, and starts a reconnect or auto login when none is running. Mismatches
 * are only logged; statuses with no case here, such as None, are ignored.
 */
package app.im.bridge;

import app.download.LoginAction;
import app.emoji.panel.EmoticonText;
import app.im.client.ConnectionManager;

import java.util.Observable;
import java.util.Observer;

final class SocketUpdateObserver implements Observer {
    @Override
    public final void update(Observable observable, Object data) {
        switch (ImSessionManager.getInstance().getLoginStatus()) {

            // During a manual login the action must exist, be OneKeyLogin, PureLogin or
            // PureRegister, and not be over; nothing is started here.
            case Logining:
                if (LoginAction.getInstance() == null) {
                    EmoticonText.logError();
                } else if (!(LoginAction.getInstance().loginType == LoginAction.LoginType.OneKeyLogin ||
                        LoginAction.getInstance().loginType == LoginAction.LoginType.PureLogin ||
                        LoginAction.getInstance().loginType == LoginAction.LoginType.PureRegister)) {
                    EmoticonText.logError();
                } else if (LoginAction.getInstance().isOver()) {
                    EmoticonText.logError();
                }
                break;

            case Reconnecting:
                // With no action yet, one is started first; the checks after it then confirm that
                // a Reconnect action now exists and is still running.
                if (LoginAction.getInstance() == null) {
                    ImClient.tryReconnect();
                }

                if (LoginAction.getInstance() == null) {
                    EmoticonText.logError();
                } else if (!(LoginAction.getInstance().loginType == LoginAction.LoginType.Reconnect)) {
                    EmoticonText.logError();
                } else if (LoginAction.getInstance().isOver()) {
                    EmoticonText.logError();
                }
                break;

            case AutoLogining:
                // Same pattern as Reconnecting, with tryAutoLogin and an AutoLogin action.
                if (LoginAction.getInstance() == null) {
                    ImClient.tryAutoLogin();
                }
                if (LoginAction.getInstance() == null) {
                    EmoticonText.logError();
                } else if (!(LoginAction.getInstance().loginType == LoginAction.LoginType.AutoLogin)) {
                    EmoticonText.logError();
                } else if (LoginAction.getInstance().isOver()) {
                    EmoticonText.logError();
                }
                break;

            case Logined:
                switch (ConnectionManager.getInstance().getConnectionState()) {

                    case None:
                    case Connecting:
                        // A logged-in session whose socket is down or still connecting gets a
                        // reconnect, unless an action is already present.
                        if (LoginAction.getInstance() != null) {
                            EmoticonText.logError();
                        } else {
                            ImClient.tryReconnect();
                        }
                        break;

                    case Connected:
                        // Logged in with a live connection needs no action; it is only logged.
                        EmoticonText.logError();
                        break;
                }
                break;
        }
    }
}
