/*
 * Caches team chat and team custom histories, one list each, inside a lazily created singleton. A
 * lookup scans its list in insertion order and returns the team's entry, or builds a history for
 * that team, runs readFromFile on it and appends it. reset installs a fresh instance with empty
 * lists.
 */
package im.team.history;

import app.im.bridge.ImSessionManager;
import app.emoji.panel.EmoticonText;

import java.util.ArrayList;

public final class HistoryManager {
    private static volatile HistoryManager instance;

    private HistoryManager() {
    }

    /**
     * Double-checked locking: the volatile field makes the instance written inside the lock
     * visible to threads that skip the lock.
     */
    public static HistoryManager getInstance() {
        if (instance == null) {
            synchronized (HistoryManager.class) {
                if (instance == null) {
                    instance = new HistoryManager();
                }
            }
        }
        return instance;
    }

    public static void reset() {
        synchronized (HistoryManager.class){
            instance = new HistoryManager();
        }
    }

    private ArrayList<TeamChatHistory> chatHistories = new ArrayList<>();
    private ArrayList<TeamCustomHistory> customHistories =
        new ArrayList<>();

    public final TeamChatHistory getChatHistory(long teamId) {
        TeamChatHistory history = null;
        for (TeamChatHistory teamChatHistory : chatHistories) {
            // An entry owned by someone other than the current session user, if met before the
            // team's entry, makes the lookup log an error and return null.
            if (teamChatHistory.ownerId != ImSessionManager.getInstance().getUserId()) {
                EmoticonText.logError();
                return history;
            }
            if (teamChatHistory.teamId == teamId) {
                return teamChatHistory;
            }
        }
        history = new TeamChatHistory();
        history.teamId = teamId;
        history.readFromFile();
        chatHistories.add(history);
        return history;
    }

    public final TeamCustomHistory getCustomHistory(long teamId) {
        TeamCustomHistory history = null;
        for (TeamCustomHistory teamCustomHistory : customHistories) {
            if (teamCustomHistory.ownerId != ImSessionManager.getInstance().getUserId()) {
                EmoticonText.logError();
                return history;
            }
            if (teamCustomHistory.teamId == teamId) {
                return teamCustomHistory;
            }
        }
        history = new TeamCustomHistory();
        history.teamId = teamId;
        history.readFromFile();
        customHistories.add(history);
        return history;
    }
}
