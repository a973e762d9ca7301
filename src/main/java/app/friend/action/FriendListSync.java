/*
 * Synchronises the local friends list and blacklist with the server. Step 1 requests both id lists
 * at once; their receive listeners fill friendIds and blacklistIds and use the friendsLoaded and
 * blacklistLoaded flags so that the second reply to arrive calls retryNext. Step 2 requests user
 * info for ids with no cached name, and its reply listener calls updateRetry(2); once no id lacks
 * a name, step 2 calls finishOk. onDone then stores both lists. start fails the action when no
 * session is logged in.
 */
package app.friend.action;

import app.download.BaseAction;
import am.b.a.team.TeamListAdd;
import app.im.command.team.TeamListFetch;
import am.b.a.user.GetUserInfo;
import app.im.bridge.ImSessionManager;
import app.social.BlacklistData;
import app.social.FriendsListData;
import app.user.UserInfoManager;

import java.util.ArrayList;
import java.util.Iterator;

public final class FriendListSync extends BaseAction {
    /**
     * Set by whichever list reply arrives first; the other reply reads these flags to know it is
     * the last.
     */
    boolean friendsLoaded = false;
    boolean blacklistLoaded = false;
    /**
     * Filled only by the receive listeners, which fail the sync if their list is already non-empty
     * when a reply arrives.
     */
    ArrayList<Long> friendIds = new ArrayList();
    ArrayList<Long> blacklistIds = new ArrayList();

    @Override
    public void onDone() {
        // Each list's file is written only when replaceIds reports a change.
        if (FriendsListData.getInstance().replaceIds(this.friendIds)) {
            FriendsListData.getInstance().saveFile();
        }
        if (BlacklistData.getInstance().replaceIds(this.blacklistIds)) {
            BlacklistData.getInstance().saveFile();
        }
    }

    @Override
    public void start() {
        if (!ImSessionManager.getInstance().isLoggedIn()) {
            failWithSdkError();
        }
    }

    @Override
    public void runStep(int step) {
        // Set when any id still needs a lookup; if it stays false, step 2 finishes the action.
        boolean uidAdded = false;
        switch (step) {
            case 1:
                TeamListFetch getFriends = new TeamListFetch();
                getFriends.resultCallback = new FriendsFailedListener(this);
                getFriends.jsonRecvCallback = new FriendIdsRecvListener(this);
                getFriends.listType = TeamListAdd.ListType.Friends;
                getFriends.send();
                TeamListFetch getBlacklist = new TeamListFetch();
                getBlacklist.resultCallback = new BlacklistFailedListener(this);
                getBlacklist.jsonRecvCallback = new BlacklistIdsRecvListener(this);
                getBlacklist.listType = TeamListAdd.ListType.BlackList;
                getBlacklist.send();
                return;
            case 2:
                // Fetch user info for ids whose names are not known yet.
                GetUserInfo uidListAction = new GetUserInfo();
                Iterator<Long> iterator = this.friendIds.iterator();
                while (iterator.hasNext()) {
                    long uid = iterator.next().longValue();
                    // An id of 0 in either list fails the whole sync.
                    if (uid == 0) {
                        failWithSdkError();
                        return;
                    } else if (UserInfoManager.getInstance().getNameById(uid).length() == 0) {
                        uidListAction.addUid(uid);
                        uidAdded = true;
                    }
                }
                // The blacklist is scanned only when no friend needs a lookup. For example, two
                // unnamed friends and one unnamed blacklisted user lead to a request for just the
                // two friends on this pass.
                if (!uidAdded) {
                    iterator = this.blacklistIds.iterator();
                    while (iterator.hasNext()) {
                        long uid = iterator.next().longValue();
                        if (uid == 0) {
                            failWithSdkError();
                            return;
                        } else if (UserInfoManager.getInstance().getNameById(uid).length() == 0) {
                            uidListAction.addUid(uid);
                            uidAdded = true;
                        }
                    }
                }
                // Every id in both lists already has a cached name, so nothing remains to fetch.
                if (!uidAdded) {
                    finishOk();
                    return;
                }
                // Asks for the cid property of each listed uid.
                uidListAction.addProperty("cid");
                uidListAction.resultCallback = new CidFailedListener(this);
                uidListAction.jsonRecvCallback = new FriendSyncDoneListener(this);
                uidListAction.send();
                return;
            default:
                return;
        }
    }
}
