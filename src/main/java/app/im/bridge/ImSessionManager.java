/*
 * Keeps the logged-in user's session as a singleton extending UserInfo. It holds the login status,
 * my team ids with their Group subset, and two flags for each of four startup steps: custom user
 * info, groups, relations and recent chats. Each init method starts an action whose callbacks set
 * that step's Inited flag, and trySave writes the file once all four are set. A self-rescheduling
 * heartbeat runs from construction; reinit detaches it and rebuilds this session and the other
 * per-user caches when the user changes.
 */
package app.im.bridge;

import app.storage.NotificationCenter;
import app.core.AppContext;
import app.download.ActionManager;
import app.download.ExtraInfoAction;
import app.friend.action.FriendListSync;
import app.team.action.TeamSync;
import am.b.a.user.GetAppInfo;
import app.im.api.user.HeartbeatAction;
import im.team.history.HistoryManager;
import im.team.info.GroupInfoCache;
import im.team.info.TeamInfo;
import app.message.user.UserMessageManager;
import im.team.recent.RecentGroups;
import app.social.BlacklistData;
import app.social.FriendsListData;
import am.b.d.team.TeamMessageManager;
import app.user.UserInfo;
import app.user.UserInfoManager;
import am.b.d.usermsg.MessageHistoryManager;
import am.b.d.usermsg.RecentContactManager;
import app.emoji.panel.EmoticonText;

import imsdk.data.IMMyself;

import java.util.ArrayList;

import org.json.JSONException;

public final class ImSessionManager extends UserInfo {
    private static volatile ImSessionManager instance;
    /**
     * These flags are set by the step callbacks in this package on success or on failure, so a set
     * flag means the attempt ended. trySave and the readiness checks read them.
     */
    boolean customUserInfoInited;
    boolean groupInited;
    boolean relationsInited;
    boolean recentInited;
    /**
     * The Synced flags guard the init methods: a step whose flag is set is skipped with a logged
     * error. Within this class, only markAllSynced sets them to true.
     */
    private boolean customUserInfoSynced;
    /**
     * Latch set on the first full save, so trySave writes the file at most once per instance.
     */
    private boolean saved;
    private String userInfo = "";
    private boolean groupSynced;
    private boolean relationSynced;
    private boolean recentSynced;
    private IMMyself.LoginStatus loginStatus = IMMyself.LoginStatus.None;
    // The ids of all my teams; the name is the key they are stored under in the session file.
    private ArrayList<Long> friendIds = new ArrayList<Long>();
    /**
     * The subset of team ids whose team type is Group. setTeamIds and addFriend keep it free of
     * duplicates.
     */
    private ArrayList<Long> groupIds = new ArrayList<Long>();
    private boolean syncEnabled = true;
    /**
     * A single runnable instance is kept so that removeCallbacks cancels exactly what postDelayed
     * scheduled.
     */
    private Runnable heartbeatRunnable = new HeartbeatTask(this);
    private HeartbeatObserver heartbeatObserver = new HeartbeatObserver(this);

    private ImSessionManager() {
        this.mLevel = 2;
        this.addIgnoreField("loginStatus");
        this.addIgnoreField("customUserInfoInited");
        this.addIgnoreField("groupInited");
        this.addIgnoreField("relationsInited");
        this.addIgnoreField("recentInited");
        this.addIgnoreField("heartbeatRunnable");
        this.addIgnoreField("heartbeatObserver");
        // The user id is resolved from the custom user id. The session file is read only for a
        // positive id, and if reading leaves a different id, an error is logged.
        if (IMMyself.getCustomUserID().length() > 0) {
            this.userId = UserInfoManager.getInstance().getIdByName(IMMyself.getCustomUserID());
            if (this.userId > 0L) {
                final long expectedUserId = this.userId;
                this.readFromFile();
                if (this.userId != expectedUserId) {
                    EmoticonText.logError();
                }
            }
        }
        // Starts the heartbeat chain and subscribes to "heartbeat" notifications. reinit undoes
        // both before it replaces the instance.
        this.sendHeartbeat();
        NotificationCenter.getInstance().addObserver("heartbeat", this.heartbeatObserver);
    }

    public static void init() {
    }

    /**
     * Lazily builds the instance under the class lock with a second null check, so concurrent
     * first calls construct it once. The volatile field makes the finished object visible to other
     * threads.
     */
    public static ImSessionManager getInstance() {
        if (instance == null) {
            synchronized (ImSessionManager.class) {
                if (instance == null) {
                    instance = new ImSessionManager();
                }
            }
        }
        if (instance == null) {
            EmoticonText.logError();
        }
        return instance;
    }

    private void initRelations() {
        if (this.relationSynced) {
            EmoticonText.logError();
            return;
        }
        // Both callbacks set relationsInited, so the flag means the friend list sync has ended,
        // not that it succeeded.
        final FriendListSync friendListSync = new FriendListSync();
        friendListSync.failedListener = new RelationFailCallback(this);
        friendListSync.doneEndListener = new RelationDoneCallback(this);
        friendListSync.begin();
    }

    private void initRecentChats() {
        if (this.recentSynced) {
            EmoticonText.logError();
            return;
        }
        // Unlike the other steps, the recent-chats callbacks call trySave directly after setting
        // recentInited.
        final GetAppInfo getAppInfo = new GetAppInfo();
        getAppInfo.resultCallback = new RecentChatsFailCallback(this);
        getAppInfo.jsonRecvCallback = new RecentChatsDoneCallback(this);
        getAppInfo.send();
    }

    /**
     * Each call (re)schedules the runnable 80 seconds on, and each run calls this again, so one
     * heartbeat chain runs; the action is sent only while logged in.
     */
    final void sendHeartbeat() {
        System.out.println("heartbeat");
        // When the user is not logged in, only the timer is renewed, so heartbeats start being
        // sent on the first tick after login.
        if (this.loginStatus == IMMyself.LoginStatus.Logined) {
            new HeartbeatAction().send();
        }
        AppContext.removeCallbacks(this.heartbeatRunnable);
        AppContext.postDelayed(80L, this.heartbeatRunnable);
    }

    private static void createInstance() {
        // Replaces the singleton unconditionally. reinit cancels the old instance's timer and
        // observer before calling this.
        synchronized (ImSessionManager.class) {
            instance = new ImSessionManager();
        }
    }

    /**
     * Stores the page value and mirrors it into json under "p", then refreshes jsonData. A null
     * page counts as empty, and a value equal to getMainPhotoFileId() leaves everything untouched.
     * On a JSONException, jsonData is not refreshed.
     */
    private void saveUserInfo(String page) {
        if (page == null) {
            page = "";
        }
        if (!page.equals(this.getMainPhotoFileId())) {
            this.page = page;
            try {
                this.json.put("p", this.page);
            } catch (JSONException ex) {
                ex.printStackTrace();
                EmoticonText.logError();
                return;
            }
            this.jsonData = this.json.toString();
        }
    }

    public final String getUserInfo() {
        return this.userInfo;
    }

    public final void setLoginStatus(final IMMyself.LoginStatus loginStatus) {
        // The notification is posted only on a real change, so setting the same status twice
        // notifies once.
        if (this.loginStatus != loginStatus) {
            this.loginStatus = loginStatus;
            NotificationCenter.getInstance().postNotificationName("IMLoginStatusUpdated");
        }
    }

    public final void setUserInfo(final String userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Copies the list, then rebuilds group ids from entries whose team type is Group; a group id
     * already present is skipped.
     */
    public final void setTeamIds(final ArrayList<Long> list) {
        // Cloning keeps later changes to the caller's list out of this session.
        this.friendIds = (ArrayList<Long>) list.clone();
        this.groupIds.clear();
        for (long id : this.friendIds) {
            // Each id costs a GroupInfoCache lookup. For example, ids [5, 7, 5] where only 5 is a
            // Group give groupIds [5].
            if (GroupInfoCache.getInstance().getTeamInfo(id).type != TeamInfo.TeamType.Group) {
                continue;
            }
            if (this.groupIds.contains(id)) {
                continue;
            }
            this.groupIds.add(id);
        }
    }

    public final void setSyncEnabled(final boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    /**
     * Returns true only if the id was a known team id; an id found only in group ids is removed and
     * logged.
     */
    public final boolean removeTeam(final long id) {
        boolean removed;
        if (!this.friendIds.contains(id)) {
            removed = false;
            if (this.groupIds.contains(id)) {
                this.groupIds.remove(id);
                EmoticonText.logError();
            }
        } else {
            // A long argument cannot narrow to remove(int), so it is boxed and remove(Object)
            // deletes by value, not by index.
            this.friendIds.remove(id);
            this.groupIds.remove(id);
            removed = true;
        }
        return removed;
    }

    public final boolean getSyncEnabled() {
        return this.syncEnabled;
    }

    public final void setRecentInited(final boolean recentInited) {
        this.recentInited = true;
    }

    public final void addFriend(final long id) {
        // Adds a new id once; it joins groupIds only when its team type is Group, the same rule
        // setTeamIds applies to each id.
        if (!this.friendIds.contains(id)) {
            this.friendIds.add(id);
            if (GroupInfoCache.getInstance().getTeamInfo(id).type == TeamInfo.TeamType.Group && !this.groupIds.contains(id)) {
                this.groupIds.add(id);
            }
        }
    }

    public final boolean isRelationsReady() {
        // Ready means the relations step has ended and the current singleton's status is Logined.
        return this.relationsInited && getInstance().loginStatus == IMMyself.LoginStatus.Logined;
    }

    public final void resetRecentSynced(final boolean recentSynced) {
        this.recentSynced = false;
    }

    /**
     * With no custom user id, does nothing; otherwise ends this instance's heartbeat and rebuilds
     * this and every per-user cache.
     */
    public final void reinit() {
        System.out.println("reinit");
        if (IMMyself.getCustomUserID().length() == 0) {
            EmoticonText.logError();
            return;
        }
        // The old heartbeat runnable and observer are detached first, so the replaced instance
        // stops calling sendHeartbeat.
        AppContext.removeCallbacks(this.heartbeatRunnable);
        NotificationCenter.getInstance().removeObserverFromTopic("heartbeat", this.heartbeatObserver);
        // The session is replaced before the caches are reset, because the AroundUsersCache
        // constructor reads the user id through getInstance().
        createInstance();
        AroundUsersCache.reset();
        FriendsListData.resetInstance();
        BlacklistData.resetInstance();
        UserMessageManager.reset();
        RecentContactManager.resetInstance();
        RecentGroups.reset();
        TeamMessageManager.resetInstance();
        MessageHistoryManager.resetInstance();
        HistoryManager.reset();
        // At this point instance is the new session, so the action manager receives the new user's
        // id.
        ActionManager.getInstance().onUidChanged(instance.userId);
    }

    public final void setCustomUserInfoInited(final boolean customUserInfoInited) {
        this.customUserInfoInited = true;
    }

    public final void resetAll() {
        // All eight flags are cleared before the steps restart, so the Synced guards do not skip
        // them. The saved latch keeps its value, so a session that has already saved does not save
        // again through trySave.
        this.customUserInfoInited = false;
        this.groupInited = false;
        this.relationsInited = false;
        this.recentInited = false;
        this.customUserInfoSynced = false;
        this.groupSynced = false;
        this.relationSynced = false;
        this.recentSynced = false;
        this.initCustomUserInfo();
        this.initGroups();
        this.initRelations();
        this.initRecentChats();
    }

    public final void resetCustomUserInfoSynced(final boolean customUserInfoSynced) {
        this.customUserInfoSynced = false;
    }

    public final void markAllSynced() {
        // Sets every flag without starting any action. trySave then saves the file and renews the
        // heartbeat, unless a save has already happened.
        this.customUserInfoInited = true;
        this.groupInited = true;
        this.relationsInited = true;
        this.recentInited = true;
        this.customUserInfoSynced = true;
        this.groupSynced = true;
        this.relationSynced = true;
        this.recentSynced = true;
        this.trySave();
    }

    public final void setRelationsInited(final boolean relationsInited) {
        this.relationsInited = true;
    }

    public final void ensureAllSynced() {
        // The four Inited flags are set before the pending steps start, so trySave below can save
        // before those actions finish.
        this.customUserInfoInited = true;
        this.groupInited = true;
        this.relationsInited = true;
        this.recentInited = true;
        if (!this.customUserInfoSynced) {
            this.initCustomUserInfo();
        }
        if (!this.groupSynced) {
            this.initGroups();
        }
        if (!this.relationSynced) {
            this.initRelations();
        }
        if (!this.recentSynced) {
            this.initRecentChats();
        }
        this.trySave();
    }

    public final void resetRelationSynced(final boolean relationSynced) {
        this.relationSynced = false;
    }

    public final void trySave() {
        // Saving needs all four Inited flags and a clear latch. The latch is set before saveFile
        // runs.
        if (!this.saved && this.customUserInfoInited && this.groupInited && this.relationsInited && this.recentInited) {
            this.saved = true;
            this.saveFile();
            this.sendHeartbeat();
        }
    }

    public final void setGroupInited(final boolean groupInited) {
        this.groupInited = true;
    }

    public final void resetGroupSynced(final boolean groupSynced) {
        this.groupSynced = false;
    }

    public final boolean isGroupsReady() {
        return this.groupInited && this.loginStatus == IMMyself.LoginStatus.Logined;
    }

    public final IMMyself.LoginStatus getLoginStatus() {
        return this.loginStatus;
    }

    public final boolean isLoggedIn() {
        return this.loginStatus == IMMyself.LoginStatus.Logined;
    }

    private boolean isCustomUserInfoReady() {
        // Same rule as isRelationsReady: the step has ended and the current singleton is logged
        // in.
        return this.customUserInfoInited && getInstance().loginStatus == IMMyself.LoginStatus.Logined;
    }

    private boolean isRecentReady() {
        return this.recentInited && getInstance().loginStatus == IMMyself.LoginStatus.Logined;
    }

    private boolean isAllInited() {
        return this.customUserInfoInited && this.groupInited && this.relationsInited && this.recentInited;
    }

    private void initCustomUserInfo() {
        if (this.customUserInfoSynced) {
            EmoticonText.logError();
            return;
        }
        final ExtraInfoAction extraInfoAction = new ExtraInfoAction();
        extraInfoAction.failedListener = new CustomUserInfoFailCallback(this);
        extraInfoAction.doneEndListener = new CustomUserInfoDoneCallback(this);
        // The request is keyed by this session's getCachedName(). Its callbacks post a
        // notification but do not call trySave.
        extraInfoAction.cacheKey = this.getCachedName();
        extraInfoAction.begin();
    }

    public final ArrayList<Long> getFriendIds() {
        // Returns the live list, not a copy, so changes made by the caller alter session state.
        return this.friendIds;
    }

    public final ArrayList<Long> getGroupIds() {
        return this.groupIds;
    }

    private void initGroups() {
        if (this.groupSynced) {
            EmoticonText.logError();
            return;
        }
        final TeamSync teamSync = new TeamSync();
        // Success and failure both set groupInited through these callbacks.
        teamSync.failedListener = new GroupFailCallback(this);
        teamSync.doneEndListener = new GroupDoneCallback(this);
        teamSync.begin();
    }

    private void initPending() {
        // Starts the same pending steps as ensureAllSynced but leaves the Inited flags alone and
        // does not call trySave.
        if (!this.customUserInfoSynced) {
            this.initCustomUserInfo();
        }
        if (!this.groupSynced) {
            this.initGroups();
        }
        if (!this.relationSynced) {
            this.initRelations();
        }
        if (!this.recentSynced) {
            this.initRecentChats();
        }
    }
}
