/*
 * Turns the relations-initialized notification into onInitialized on UsersRelations.listener. It
 * ignores the payload, and nothing happens while no listener is set.
 */
package app.im.bridge;

import java.util.Observable;
import java.util.Observer;

final class InitializedObserver implements Observer {
    public final void update(Observable o, Object arg) {
        if (UsersRelations.listener != null) {
            UsersRelations.listener.onInitialized();
        }
    }
}
