/*
 * Keeps one process-wide registry of running actions, so that all of them can be failed together
 * when the user id drops to 0. BaseAction registers itself in begin and unregisters when it
 * finishes.
 */
package app.download;

import app.emoji.panel.EmoticonText;
import app.im.bridge.ImSessionManager;

import java.util.ArrayList;

public final class ActionManager {
    private static volatile ActionManager instance;
    private long lastUid = ImSessionManager.getInstance().getUserId();
    private ArrayList<BaseAction> actions = new ArrayList<>();

    private ActionManager() {
    }

    public static ActionManager getInstance() {
        synchronized (ActionManager.class) {
            if (instance == null) {
                instance = new ActionManager();
            }
        }
        return instance;
    }

    private static void resetInstance() {
        synchronized (ActionManager.class) {
            instance = new ActionManager();
        }
    }

    public final void onUidChanged(long newUid) {
        // Fires only when a non-zero uid changes to 0, e.g. 42 to 0. A repeated 0, or a switch
        // from 42 to 57, leaves the actions running.
        if (newUid == 0 && newUid != lastUid) {
            // finishing an action unregisters it, so iterate over a snapshot
            for (BaseAction action : new ArrayList<>(actions)) {
                action.finishWithError("User Logout");
            }
        }
        lastUid = newUid;
    }

    public final void register(BaseAction baseAction) {
        // A duplicate is logged and not added again, so each action appears at most once.
        if (actions.contains(baseAction)) {
            EmoticonText.logError();
        } else {
            actions.add(baseAction);
        }
    }

    public final void unregister(BaseAction baseAction) {
        if (!actions.contains(baseAction)) {
            EmoticonText.logError();
        } else {
            actions.remove(baseAction);
        }
    }
}
