/*
 * Static facade over the recent group list and each group's stored chat history. Group ids are
 * strings; each history lookup turns the id into HistoryManager's long key through
 * CodecUtils.parseHexLong. Clearing and removing change the stored history, save or delete it, and
 * post "IMMyRecentGroupsDataChanged". The static observer turns that notice, and
 * "recentGroupsChanged", into one onDataChanged call on the registered listener. Failures set
 * lastError instead of throwing; callers read it after a false, zero or null result.
 */
package app.im.bridge;

import am.b.d.team.TeamMessage;
import app.storage.CodecUtils;
import app.storage.NotificationCenter;
import im.team.history.HistoryManager;
import im.team.history.TeamChatHistory;
import im.team.recent.RecentGroups;

import imsdk.data.IMSDK;
import imsdk.data.recentgroups.IMGroupChatMessage;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Behind IMMyselfRecentGroups: the recent group list, each group's chat history and its unread
 * count.
 */
public final class RecentGroupsManager {
    /**
     * Never reset on success, so it only describes the most recent failing call.
     */
    private static String lastError = "";
    private static IMSDK.OnDataChangedListener sListener;

    static {
        // The change is posted under two names: by the senders and by the receiver.
        Observer observer = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (sListener != null) {
                    sListener.onDataChanged();
                }
            }
        };
        NotificationCenter.getInstance().addObserver("IMMyRecentGroupsDataChanged", observer);
        NotificationCenter.getInstance().addObserver("recentGroupsChanged", observer);
    }

    /**
     * Stops at the first group whose id fails the check, leaving later groups' counts untouched;
     * an empty list returns true.
     */
    public static boolean clearUnreadChatMessage() {
        for (String groupId : getGroupsList()) {
            if (!clearUnreadChatMessage(groupId)) {
                return false;
            }
        }
        return true;
    }

    public static boolean clearUnreadChatMessage(String groupId) {
        if (!RecordSendHandler.checkGroupId(groupId)) {
            lastError = RecordSendHandler.getError();
            return false;
        }
        TeamChatHistory history = HistoryManager.getInstance().getChatHistory(CodecUtils.parseHexLong(groupId));
        // A count already at zero causes no file write and no change notice.
        if (history.unreadCount != 0) {
            history.unreadCount = 0;
            history.saveFile();
            NotificationCenter.getInstance().postNotificationName("IMMyRecentGroupsDataChanged");
        }
        return true;
    }

    public static int getChatMessageCount(String groupId) {
        if (!RecordSendHandler.checkGroupId(groupId)) {
            lastError = RecordSendHandler.getError();
            return 0;
        }
        return HistoryManager.getInstance().getChatHistory(CodecUtils.parseHexLong(groupId)).getMsgCount();
    }

    public static IMGroupChatMessage getGroupChatMessage(String groupId, int index) {
        if (!RecordSendHandler.checkGroupId(groupId)) {
            lastError = RecordSendHandler.getError();
            return null;
        }
        TeamMessage message = HistoryManager.getInstance().getChatHistory(CodecUtils.parseHexLong(groupId)).getMessage(index);
        // A missing message also gives null, but lastError is not set in that case.
        return message == null ? null : message.getChatMessage();
    }

    public static ArrayList<String> getGroupsList() {
        // A new list is returned, so callers can change it without touching RecentGroups' own
        // collection.
        return new ArrayList<String>(RecentGroups.getInstance().getGroups());
    }

    public static String getLastError() {
        return lastError;
    }

    /**
     * Sums unreadCount over every listed group; an empty list gives 0.
     */
    public static long getUnreadChatMessageCount() {
        long count = 0;
        for (String groupId : getGroupsList()) {
            count += HistoryManager.getInstance().getChatHistory(CodecUtils.parseHexLong(groupId)).unreadCount;
        }
        return count;
    }

    public static boolean removeGroup(String groupId) {
        // Unlike the other per-group calls, the id is not checked first; only an id absent from
        // the list fails here.
        if (!RecentGroups.getInstance().removeGroup(groupId)) {
            lastError = "The Group Is Not In Your Recent Groups.";
            return false;
        }
        RecentGroups.getInstance().saveFile();
        // The group's chat history goes with it.
        TeamChatHistory history = HistoryManager.getInstance().getChatHistory(CodecUtils.parseHexLong(groupId));
        // The history's message keys and unread count are cleared as well as its file deleted, so
        // this object reads as empty afterwards.
        history.msgKeys.clear();
        history.unreadCount = 0;
        history.removeFile();
        NotificationCenter.getInstance().postNotificationName("IMMyRecentGroupsDataChanged");
        return true;
    }

    /**
     * Only one listener is kept; a later call replaces it, and null stops the callbacks.
     */
    public static void setOnDataChangedListener(IMSDK.OnDataChangedListener listener) {
        sListener = listener;
    }
}
