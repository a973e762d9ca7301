/*
 * Validates friend, blacklist and friend-request operations for the current user. Each passing
 * operation starts a network action, and each failing one posts a failure runnable to the app
 * handler. Every mutating method takes its start time in whole seconds and returns it whatever the
 * outcome. A failure is reported only through the listener callbacks and the shared lastError.
 * Checks run in a fixed order: relations module ready, then logged in, then argument checks. The
 * first check that fails decides the message. The static listener receives incoming relation
 * events through observers that the static block registers, while the query methods read
 * FriendsListData and BlacklistData directly.
 */
package app.im.bridge;

import app.core.AppContext;
import app.storage.NotificationCenter;
import app.friend.action.AgreeFriendRequest;
import app.friend.action.BlacklistAction;
import app.filecache.FileMessageSender;
import app.user.UserInfoManager;
import app.social.BlacklistData;
import app.social.FriendsListData;
import app.message.user.UserMessage;
import am.b.a.team.TeamDelMemberFromList;
import am.b.a.team.TeamListAdd;

import imsdk.data.IMMyself;
import imsdk.data.relations.IMMyselfUsersRelations;

import java.util.ArrayList;

public final class UsersRelations {

    // Forward relation notifications to the registered listener
    static {
        // These observers are registered once, when the class is first initialized. Notifications
        // posted before any use of UsersRelations are not forwarded by them.
        NotificationCenter.getInstance().addObserver("UsersRelationsInitialzed", new InitializedObserver());
        NotificationCenter.getInstance().addObserver("ReceiveFriendRequest", new FriendRequestObserver());
        NotificationCenter.getInstance().addObserver("ReceiveAgreeToFriendRequest", new FriendRequestAgreeObserver());
        NotificationCenter.getInstance().addObserver("ReceiveRejectToFriendRequest", new FriendRequestRejectObserver());
        NotificationCenter.getInstance().addObserver("BuildFriendshipWithUser", new FriendshipBuiltObserver());
    }

    /**
     * This field is read by the observers on every notification. Its initial value is null, which
     * means incoming events are dropped, and it changes only through setListener.
     */
    static IMMyselfUsersRelations.OnUsersRelationsEventListener listener;

    /**
     * Holds the message of the most recent failed check in this class. Failure runnables read it
     * when they execute, not when posted. No success path clears it, so getLastError can still
     * return an older message after a later call succeeds.
     */
    static String lastError = "";

    /**
     * Sends a friend request with an optional reason. The returned start time is also stored as
     * the message's localId, and it is returned even when a check fails.
     */
    public static long sendFriendRequest(String reason, String userId, long timeoutSeconds, IMMyself.OnActionListener onActionListener) {
        // Integer division truncates the milliseconds, so 5,999 ms becomes 5.
        long startTime = System.currentTimeMillis() / 1000L;
        if (!ImSessionManager.getInstance().isRelationsReady()) {
            lastError = "IMMyselfUsersRelations Module Not Initialized Yet.";
            // Failures are posted rather than called inline, so the listener hears of them only
            // after this method returns. With a null listener, only lastError records the failure.
            if (onActionListener != null) {
                AppContext.getHandler().post(new FriendRequestNotInitFailure(onActionListener));
            }
        } else if (!ImSessionManager.getInstance().isLoggedIn()) {
            lastError = "Counldn't send FriendRequest Before Login.";
            if (onActionListener != null) {
                AppContext.getHandler().post(new FriendRequestNotLoginFailure(onActionListener));
            }
        } else {
            // A null reason is treated as empty and then goes through checkShortText like any
            // other text.
            if (reason == null) reason = "";
            if (!RecordSendHandler.checkShortText(reason)) {
                lastError = RecordSendHandler.getError();
                if (onActionListener != null) {
                    AppContext.getHandler().post(new FriendRequestInvalidReasonFailure(onActionListener));
                }
            } else if (!RecordSendHandler.checkUserId(userId)) {
                lastError = RecordSendHandler.getError();
                if (onActionListener != null) {
                    AppContext.getHandler().post(new FriendRequestInvalidIdFailure(onActionListener));
                }
            } else if (userId.equals(IMMyself.getCustomUserID())) {
                lastError = "Couldn't Send FriendRequest To Yourself.";
                if (onActionListener != null) {
                    AppContext.getHandler().post(new SelfFriendRequestFailure(onActionListener));
                }
            } else if (isFriend(userId)) {
                lastError = "The User Is Already In Your FriendsList.";
                if (onActionListener != null) {
                    AppContext.getHandler().post(new AlreadyFriendFailure(onActionListener));
                }
            } else {
                FileMessageSender fileMessageSender = new FileMessageSender();
                // Both callbacks receive the listener even when it is null, and each one checks
                // for null itself.
                fileMessageSender.failedListener = new FriendRequestFailureCallback(onActionListener);
                fileMessageSender.doneEndListener = new FriendRequestDoneCallback(onActionListener);
                UserMessage userMessage = new UserMessage();
                userMessage.type = UserMessage.MessageType.IMSDKFriendRequest;
                userMessage.peerId = userId;
                userMessage.rawContent = reason;
                userMessage.senderId = IMMyself.getCustomUserID();
                // Stamping the message with the same start time that is returned ties the caller's
                // value to this message.
                userMessage.localId = startTime;
                fileMessageSender.message = userMessage;
                fileMessageSender.timeoutSeconds = timeoutSeconds;
                fileMessageSender.begin();
            }
        }
        return startTime;
    }

    /**
     * Accepts a friend request from userId. Unlike sendFriendRequest, it takes no reason or
     * timeout and does not check whether the user is already a friend.
     */
    public static long agreeFriendRequest(String userId, IMMyself.OnActionListener onActionListener) {
        long startTime = System.currentTimeMillis() / 1000L;
        if (!ImSessionManager.getInstance().isRelationsReady()) {
            lastError = "IMMyselfUsersRelations Module Not Initialized Yet.";
            if (onActionListener != null) {
                AppContext.getHandler().post(new AgreeRequestNotInitFailure(onActionListener));
            }
        } else if (!ImSessionManager.getInstance().isLoggedIn()) {
            lastError = "Counldn't send FriendRequest Before Login.";
            if (onActionListener != null) {
                AppContext.getHandler().post(new AgreeRequestNotLoginFailure(onActionListener));
            }
        } else if (!RecordSendHandler.checkUserId(userId)) {
            lastError = RecordSendHandler.getError();
            if (onActionListener != null) {
                AppContext.getHandler().post(new AgreeRequestInvalidIdFailure(onActionListener));
            }
        } else if (userId.equals(IMMyself.getCustomUserID())) {
            lastError = "Couldn't Send AgreeToFriendRequest To Yourself.";
            if (onActionListener != null) {
                AppContext.getHandler().post(new AgreeRequestSelfFailure(onActionListener));
            }
        } else {
            AgreeFriendRequest agreeFriendRequest = new AgreeFriendRequest();
            agreeFriendRequest.errorListener = new AgreeRequestFailureCallback(onActionListener);
            agreeFriendRequest.doneEndListener = new AgreeRequestDoneCallback(onActionListener);
            agreeFriendRequest.targetUserId = userId;
            // Here the start time is handed to the action directly, instead of going through a
            // message's localId.
            agreeFriendRequest.startTime = startTime;
            agreeFriendRequest.begin();
        }
        return startTime;
    }

    /**
     * Mirrors sendFriendRequest for a rejection, with two differences. It validates the reason
     * with checkReason instead of checkShortText, and it skips the already-friend check.
     */
    public static long rejectFriendRequest(String reason, String userId, long timeoutSeconds, IMMyself.OnActionListener onActionListener) {
        long startTime = System.currentTimeMillis() / 1000L;
        if (!ImSessionManager.getInstance().isRelationsReady()) {
            lastError = "IMMyselfUsersRelations Module Not Initialized Yet.";
            if (onActionListener != null) {
                AppContext.getHandler().post(new RejectRequestNotInitFailure(onActionListener));
            }
        } else if (!ImSessionManager.getInstance().isLoggedIn()) {
            lastError = "Counldn't send FriendRequest Before Login.";
            if (onActionListener != null) {
                AppContext.getHandler().post(new RejectRequestNotLoginFailure(onActionListener));
            }
        } else {
            // A null reason becomes empty before checkReason sees it.
            if (reason == null) reason = "";
            if (!RecordSendHandler.checkReason(reason)) {
                lastError = RecordSendHandler.getError();
                if (onActionListener != null) {
                    AppContext.getHandler().post(new RejectRequestInvalidReasonFailure(onActionListener));
                }
            } else if (!RecordSendHandler.checkUserId(userId)) {
                lastError = RecordSendHandler.getError();
                if (onActionListener != null) {
                    AppContext.getHandler().post(new RejectRequestInvalidIdFailure(onActionListener));
                }
            } else if (userId.equals(IMMyself.getCustomUserID())) {
                lastError = "Couldn't Send RejectToFriendRequest To Yourself.";
                if (onActionListener != null) {
                    AppContext.getHandler().post(new RejectRequestSelfFailure(onActionListener));
                }
            } else {
                FileMessageSender fileMessageSender = new FileMessageSender();
                fileMessageSender.failedListener = new RejectRequestFailureCallback(onActionListener);
                fileMessageSender.doneEndListener = new RejectRequestDoneCallback(onActionListener);
                UserMessage userMessage = new UserMessage();
                userMessage.type = UserMessage.MessageType.IMSDKRejectToFriendRequest;
                userMessage.peerId = userId;
                userMessage.rawContent = reason;
                userMessage.senderId = IMMyself.getCustomUserID();
                userMessage.localId = startTime;
                fileMessageSender.message = userMessage;
                fileMessageSender.timeoutSeconds = timeoutSeconds;
                fileMessageSender.begin();
            }
        }
        return startTime;
    }

    /**
     * Removes userId from the friends list. isFriend must report the user as a friend, otherwise
     * lastError is set and NotFriendFailure is posted.
     */
    public static long removeFriend(String userId, long timeoutSeconds, IMMyself.OnActionListener onActionListener) {
        long startTime = System.currentTimeMillis() / 1000L;
        if (!ImSessionManager.getInstance().isRelationsReady()) {
            lastError = "IMMyselfUsersRelations Module Not Initialized Yet.";
            if (onActionListener != null) {
                AppContext.getHandler().post(new RemoveFriendNotInitFailure(onActionListener));
            }
        } else if (!ImSessionManager.getInstance().isLoggedIn()) {
            lastError = "Counldn't Remove User From FriendsList Before Login.";
            if (onActionListener != null) {
                AppContext.getHandler().post(new RemoveFriendNotLoginFailure(onActionListener));
            }
        } else if (!RecordSendHandler.checkUserId(userId)) {
            lastError = RecordSendHandler.getError();
            if (onActionListener != null) {
                AppContext.getHandler().post(new RemoveFriendInvalidIdFailure(onActionListener));
            }
        } else if (!isFriend(userId)) {
            lastError = "No In FriendsList.";
            if (onActionListener != null) {
                AppContext.getHandler().post(new NotFriendFailure(onActionListener));
            }
        } else {
            TeamDelMemberFromList delFriendFromList = new TeamDelMemberFromList();
            // The delete request carries the value getIdByName returns for userId, not userId
            // itself.
            delFriendFromList.userId = UserInfoManager.getInstance().getIdByName(userId);
            delFriendFromList.resultCallback = new RemoveFriendFailureCallback(onActionListener);
            delFriendFromList.jsonRecvCallback = new RemoveFriendDoneCallback(onActionListener);
            delFriendFromList.listType = TeamListAdd.ListType.Friends;
            // The timeout is set through setTimeoutSeconds here, whereas the FileMessageSender
            // paths assign its timeoutSeconds field directly.
            delFriendFromList.setTimeoutSeconds(timeoutSeconds);
            delFriendFromList.send();
        }
        return startTime;
    }

    /**
     * Starts a BlacklistAction for userId and checks neither the friends list nor the blacklist
     * first.
     */
    public static long buildFriendship(String userId, long timeoutSeconds, IMMyself.OnActionListener onActionListener) {
        long startTime = System.currentTimeMillis() / 1000L;
        if (!ImSessionManager.getInstance().isRelationsReady()) {
            lastError = "IMMyselfUsersRelations Module Not Initialized Yet.";
            if (onActionListener != null) {
                AppContext.getHandler().post(new BuildFriendshipNotInitFailure(onActionListener));
            }
        } else if (!ImSessionManager.getInstance().isLoggedIn()) {
            // buildFriendship and removeFromBlacklist reuse the friend-request login message, so
            // the lastError text alone does not show which call failed.
            lastError = "Counldn't send FriendRequest Before Login.";
            if (onActionListener != null) {
                AppContext.getHandler().post(new BuildFriendshipNotLoginFailure(onActionListener));
            }
        } else if (!RecordSendHandler.checkUserId(userId)) {
            lastError = RecordSendHandler.getError();
            if (onActionListener != null) {
                AppContext.getHandler().post(new BuildFriendshipInvalidIdFailure(onActionListener));
            }
        } else {
            BlacklistAction blacklistAction = new BlacklistAction();
            blacklistAction.failedListener = new BuildFriendshipFailureCallback(onActionListener);
            blacklistAction.doneEndListener = new BuildFriendshipDoneCallback(onActionListener);
            blacklistAction.timeoutSeconds = timeoutSeconds;
            // userId is passed as given, without the getIdByName lookup that the list-removal
            // methods use.
            blacklistAction.userId = userId;
            blacklistAction.begin();
        }
        return startTime;
    }

    /**
     * Returns false both for a valid non-friend and for a failed check. Only the failed checks set
     * lastError, and no login check is made.
     */
    public static boolean isFriend(String userId) {
        boolean isFriend = false;
        if (!ImSessionManager.getInstance().isRelationsReady()) {
            lastError = "IMMyselfUsersRelations Module Not Initialized Yet.";
        } else if (!RecordSendHandler.checkUserId(userId)) {
            lastError = RecordSendHandler.getError();
        } else {
            // A valid, ready lookup leaves lastError untouched, so an older message may remain
            // there.
            isFriend = FriendsListData.getInstance().containsPath(userId);
        }
        return isFriend;
    }

    /**
     * When the module is not ready, this sets lastError and returns a new empty list. Otherwise it
     * returns whatever FriendsListData.getPaths gives.
     */
    public static ArrayList<String> getFriendsList() {
        ArrayList<String> friendsList;
        if (!ImSessionManager.getInstance().isRelationsReady()) {
            lastError = "IMMyselfUsersRelations Module Not Initialized Yet.";
            friendsList = new ArrayList<String>();
        } else {
            friendsList = FriendsListData.getInstance().getPaths();
        }
        return friendsList;
    }

    /**
     * Follows the same steps as removeFriend, but the user must be blacklisted according to
     * isBlacklisted.
     */
    public static long removeFromBlacklist(String userId, long timeoutSeconds, IMMyself.OnActionListener onActionListener) {
        long startTime = System.currentTimeMillis() / 1000L;
        if (!ImSessionManager.getInstance().isRelationsReady()) {
            lastError = "IMMyselfUsersRelations Module Not Initialized Yet.";
            if (onActionListener != null) {
                AppContext.getHandler().post(new RemoveFromBlacklistNotInitFailure(onActionListener));
            }
        } else if (!ImSessionManager.getInstance().isLoggedIn()) {
            lastError = "Counldn't send FriendRequest Before Login.";
            if (onActionListener != null) {
                AppContext.getHandler().post(new RemoveFromBlacklistNotLoginFailure(onActionListener));
            }
        } else if (!RecordSendHandler.checkUserId(userId)) {
            lastError = RecordSendHandler.getError();
            if (onActionListener != null) {
                AppContext.getHandler().post(new RemoveFromBlacklistInvalidIdFailure(onActionListener));
            }
        } else if (!isBlacklisted(userId)) {
            lastError = "No In Blacklist.";
            if (onActionListener != null) {
                AppContext.getHandler().post(new NotBlacklistedFailure(onActionListener));
            }
        } else {
            TeamDelMemberFromList delFromBlacklist = new TeamDelMemberFromList();
            // As in removeFriend, the request carries the id that getIdByName maps from userId.
            delFromBlacklist.userId = UserInfoManager.getInstance().getIdByName(userId);
            delFromBlacklist.resultCallback = new RemoveFromBlacklistFailureCallback(onActionListener);
            delFromBlacklist.jsonRecvCallback = new RemoveFromBlacklistDoneCallback(onActionListener);
            // Besides the callbacks, the list type is the only difference from the request that
            // removeFriend builds.
            delFromBlacklist.listType = TeamListAdd.ListType.BlackList;
            delFromBlacklist.setTimeoutSeconds(timeoutSeconds);
            delFromBlacklist.send();
        }
        return startTime;
    }

    /**
     * Works like isFriend but looks the user up in BlacklistData. A false result alone does not
     * show whether a check failed.
     */
    public static boolean isBlacklisted(String userId) {
        boolean blacklisted = false;
        if (!ImSessionManager.getInstance().isRelationsReady()) {
            lastError = "IMMyselfUsersRelations Module Not Initialized Yet.";
        } else if (!RecordSendHandler.checkUserId(userId)) {
            lastError = RecordSendHandler.getError();
        } else {
            blacklisted = BlacklistData.getInstance().containsPath(userId);
        }
        return blacklisted;
    }

    /**
     * Returns a fresh empty list and sets lastError while the module is not ready.
     */
    public static ArrayList<String> getBlacklist() {
        ArrayList<String> blacklist;
        if (!ImSessionManager.getInstance().isRelationsReady()) {
            lastError = "IMMyselfUsersRelations Module Not Initialized Yet.";
            blacklist = new ArrayList<String>();
        } else {
            blacklist = BlacklistData.getInstance().getPaths();
        }
        return blacklist;
    }

    /**
     * Replaces any earlier listener, and passing null stops incoming events from being forwarded.
     * Calling this static method also initializes the class, so the observers are registered by
     * then.
     */
    public static void setListener(IMMyselfUsersRelations.OnUsersRelationsEventListener onUsersRelationsEventListener) {
        listener = onUsersRelationsEventListener;
    }

    /**
     * Reports the same readiness flag that the other methods here check first.
     */
    public static boolean isInitialized() {
        return ImSessionManager.getInstance().isRelationsReady();
    }

    /**
     * Returns an empty string until some check in this class has failed.
     */
    public static String getLastError() {
        return lastError;
    }
}
