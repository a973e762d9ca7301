/*
 * Relays a group-initialized notification to GroupManager's events listener, if one is set.
 */
package app.im.bridge;

import java.util.Observable;
import java.util.Observer;

final class GroupInitializedObserver implements Observer {
    GroupInitializedObserver() {
    }

    @Override
    public final void update(Observable o, Object arg) {
        if (GroupManager.groupEventsListener != null) {
            GroupManager.groupEventsListener.onInitialized();
        }
    }
}
