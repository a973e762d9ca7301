/*
 * Static facade over the recent contact list and each contact's stored chat history. Reads go
 * through RecentContactManager and MessageHistoryManager. Clearing and removing change the stored
 * history, save or delete it, and post "IMMyRecentContactsDataChanged". The static observer turns
 * that notice, and RecentContactManager's own change event, into one onDataChanged call on the
 * registered listener. Failures set lastError instead of throwing; callers read it through
 * getLastError after a false, zero or null result.
 */
package app.im.bridge;

import am.b.d.usermsg.MessageHistoryManager;
import am.b.d.usermsg.RecentContactManager;
import am.b.d.usermsg.UserChatMessageHistory;
import app.message.user.UserMessage;
import app.storage.NotificationCenter;

import imsdk.data.IMSDK;
import imsdk.data.recentcontacts.IMUserChatMessage;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Behind IMMyselfRecentContacts: the recent contact list, each contact's chat history and its
 * unread count.
 */
public final class RecentContactsManager {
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
        NotificationCenter.getInstance().addObserver("IMMyRecentContactsDataChanged", observer);
        NotificationCenter.getInstance().addObserver(RecentContactManager.getChangeEventName(), observer);
    }

    /**
     * Stops at the first contact whose id fails the check, leaving later contacts' counts
     * untouched; an empty list returns true.
     */
    public static boolean clearUnreadChatMessage() {
        for (String userId : getUsersList()) {
            if (!clearUnreadChatMessage(userId)) {
                return false;
            }
        }
        return true;
    }

    public static boolean clearUnreadChatMessage(String userId) {
        if (!RecordSendHandler.checkUserId(userId)) {
            lastError = RecordSendHandler.getError();
            return false;
        }
        UserChatMessageHistory history = MessageHistoryManager.getInstance().getChatHistory(userId);
        // A count already at zero causes no file write and no change notice.
        if (history.unreadCount != 0) {
            history.unreadCount = 0;
            history.saveFile();
            NotificationCenter.getInstance().postNotificationName("IMMyRecentContactsDataChanged");
        }
        return true;
    }

    public static int getChatMessageCount(String userId) {
        if (!RecordSendHandler.checkUserId(userId)) {
            lastError = RecordSendHandler.getError();
            return 0;
        }
        return MessageHistoryManager.getInstance().getChatHistory(userId).getCount();
    }

    public static String getLastError() {
        return lastError;
    }

    /**
     * Sums unreadCount over every listed contact; an empty list gives 0.
     */
    public static long getUnreadChatMessageCount() {
        long count = 0;
        for (String userId : getUsersList()) {
            count += MessageHistoryManager.getInstance().getChatHistory(userId).unreadCount;
        }
        return count;
    }

    public static IMUserChatMessage getUserChatMessage(String userId, int index) {
        if (!RecordSendHandler.checkUserId(userId)) {
            lastError = RecordSendHandler.getError();
            return null;
        }
        UserMessage message = MessageHistoryManager.getInstance().getChatHistory(userId).getMessage(index);
        // A missing message also gives null, but lastError is not set in that case.
        return message == null ? null : message.getChatMessage();
    }

    public static ArrayList<String> getUsersList() {
        // A new list is returned, so callers can change it without touching the contact manager's
        // paths.
        return new ArrayList<String>(RecentContactManager.getInstance().getPaths());
    }

    public static boolean removeUser(String userId) {
        // Unlike the other per-user calls, the id is not checked first; only an id absent from the
        // list fails here.
        if (!RecentContactManager.getInstance().removePath(userId)) {
            lastError = "The User Is Not In Your Recent Contacts.";
            return false;
        }
        RecentContactManager.getInstance().saveFile();
        // The contact's chat history goes with it.
        UserChatMessageHistory history = MessageHistoryManager.getInstance().getChatHistory(userId);
        // The history object is emptied as well as its file deleted, so this object reads as empty
        // after the removal.
        history.items.clear();
        history.unreadCount = 0;
        history.removeFile();
        NotificationCenter.getInstance().postNotificationName("IMMyRecentContactsDataChanged");
        return true;
    }

    /**
     * Only one listener is kept; a later call replaces it, and null stops the callbacks.
     */
    public static void setOnDataChangedListener(IMSDK.OnDataChangedListener listener) {
        sListener = listener;
    }
}
