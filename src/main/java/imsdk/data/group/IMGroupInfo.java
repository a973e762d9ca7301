/*
 * Mutable view of one group taken from GroupInfoCache. The constructor takes the cache's pending
 * group id, copies the name and custom info, and subscribes to TeamUpdated:<id> notifications that
 * copy them again. Getters for id, owner, members and member limit read the TeamInfo captured at
 * construction. Name and custom info are local fields that the setters change and commitGroupInfo
 * sends through GroupInfoUpdateTask. The three request methods share one pattern: fail on the main
 * handler when groups are not ready or the id is zero, otherwise start a task and forward its
 * result to an optional listener.
 */
package imsdk.data.group;

import app.core.AppContext;
import app.storage.NotificationCenter;
import app.download.BaseAction;
import app.group.task.GroupInfoUpdateTask;
import app.group.task.GroupMemberUpdateTask;
import app.im.bridge.ImSessionManager;
import app.im.bridge.RecordSendHandler;
import im.team.info.GroupInfoCache;
import im.team.info.TeamInfo;
import app.user.UserInfoManager;
import app.emoji.panel.EmoticonText;
import app.team.action.TeamInfoAction;

import imsdk.data.IMMyself;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * <pre>
 * 定义群组信息类
 * </pre>
 */
public final class IMGroupInfo {

    /**
     * 群名
     */
    private String mGroupName = "";

    /**
     * 自定义群信息
     */
    private String mCustomGroupInfo = "";

    /**
     * 群组id
     */
    private long mTeamID = 0;
    
    /**
     * 群信息
     */
    private TeamInfo mTeamInfo = null;

    /**
     * 以缓存中待处理的群组id建立群信息，并监听该群的更新通知
     */
    public IMGroupInfo() {

        // The id comes from the cache's pending slot rather than a parameter, so the group is
        // whichever one the cache holds as pending at construction; zero leaves an object whose
        // getters return defaults and whose requests fail.
        this.mTeamID = GroupInfoCache.getInstance().getPendingGroupId();

        if (this.mTeamID != 0) {

            mTeamInfo = GroupInfoCache.getInstance().getTeamInfo(this.mTeamID);

            // These copies are refreshed by update, so edits made through the setters are
            // overwritten by the next TeamUpdated notification.
            this.mGroupName = mTeamInfo.name;
            this.mCustomGroupInfo = mTeamInfo.extInfo;

            this.update();

            // The anonymous observer refers to this instance, and every constructed object adds
            // its own observer on the same topic.
            NotificationCenter.getInstance().addObserver(
                    "TeamUpdated:" + this.mTeamID,
                    new Observer() {

                        @Override
                        public void update(Observable observable, Object data) {

                            IMGroupInfo.this.update();
                        }
                    });
        }
    }

    /**
     * 收到通知，进行更新
     */
    final void update() {
        System.out.println("GroupInfo update");

        System.out.println("mTeamID:" + this.mTeamID);

        if (mTeamID == 0) {
            EmoticonText.logError();
            return;
        }

        // Only the name and custom info are refreshed; mTeamInfo is not reassigned here and keeps
        // the object fetched at construction.
        TeamInfo teamInfo = GroupInfoCache.getInstance().getTeamInfo(mTeamID);

        this.mGroupName = teamInfo.name;
        this.mCustomGroupInfo = teamInfo.extInfo;

        System.out.println("teamInfo.getUIDList():" + teamInfo.getIds());
    }

    /**
     * 获取群组id
     * 
     * @return 群组id
     */
    public final String getGroupID() {

        String groupId = "";

        if (mTeamInfo == null) {
            EmoticonText.logError();
            return groupId;
        }
        
        // The numeric id is rendered as lowercase hex without padding, so 255 becomes "ff".
        groupId = Long.toHexString(mTeamInfo.teamId);

        return groupId;
    }

    /**
     * 设置群名称
     * 
     * @param groupName 群名称
     */
    public final void setGroupName(String groupName) {

        // Local only; nothing is sent until commitGroupInfo, and a TeamUpdated notification before
        // that replaces the value.
        this.mGroupName = groupName;
    }

    /**
     * 获取群名
     * 
     * @return 群名称
     */
    public final String getGroupName() {

        return this.mGroupName;
    }

    /**
     * 设置群自定义信息
     * 
     * @param customGroupInfo 群自定义信息
     */
    public final void setCustomGroupInfo(String customGroupInfo) {

        this.mCustomGroupInfo = customGroupInfo;
    }

    /**
     * 获取群自定义信息
     * 
     * @return 群自定义信息
     */
    public final String getCustomGroupInfo() {

        return this.mCustomGroupInfo;
    }

    /**
     * 获取群主自定义用户ID
     * 
     * @return 群主自定义用户ID
     */
    public final String getOwnerCustomUserID() {

        String customUserId = "";
        
        if (mTeamInfo == null) {
            EmoticonText.logError();
            return customUserId;
        }

        // The owner's numeric id is mapped to its name, and a name that fails the id check is
        // replaced by an empty string.
        customUserId = UserInfoManager.getInstance().getNameById(mTeamInfo.ownerId);

        if (!RecordSendHandler.checkUserId(customUserId)) {
            customUserId = "";
            EmoticonText.logError();
        }

        return customUserId;
    }

    /**
     * 获取群成员列表
     * 
     * @return 群成员列表
     */
    public final ArrayList<String> getMemberList() {

        ArrayList<String> members = new ArrayList<String>();

        if (mTeamInfo == null) {
            EmoticonText.logError();
            return members;
        }

        // The empty list created above is returned only when there is no TeamInfo.
        members = mTeamInfo.getPaths();

        return members;
    }

    /**
     * 获取群人数上限
     * 
     * @return 群人数上限，如果没有群信息，返回值为0
     */
    public final int getMaxUserCount() {

        int maxMemberCount = 0;

        if (mTeamInfo == null) {
            EmoticonText.logError();
            return maxMemberCount;
        }

        maxMemberCount = (int) mTeamInfo.maxMemberCount;

        return maxMemberCount;
    }

    /**
     * 发送更新群信息请求
     * 
     * @param listener 异步回调，用于返回更新群信息是否成功
     *          <ul>
     *          <li>onSuccess()更新成功</li>
     *          <li>onFailure(String error)更新群信息失败</li>
     *          </ul>
     * @return 动作时间戳
     */
    public final long requestUpdateGroupInfo(final IMMyself.OnActionListener listener) {

        long timeStamp = System.currentTimeMillis() / 1000;

        // Not-ready is reported through a posted Runnable, so onFailure runs later on the main
        // thread and never inside this call.
        if (!ImSessionManager.getInstance().isGroupsReady()) {

            if (listener != null) {
                AppContext.getMainHandler().post(new Runnable() {

                    @Override
                    public void run() {

                        listener.onFailure("Data Is Not Ready");
                    }
                });
            }

            return timeStamp;
        }

        // As in the other request methods, a missing id is reported asynchronously as "IMSDK Error".
        if (mTeamID == 0) {
            AppContext.getMainHandler().post(new Runnable() {

                @Override
                public void run() {

                    if (listener != null) {
                        listener.onFailure("IMSDK Error");
                    }
                }
            });
            EmoticonText.logError();
            return timeStamp;
        }

        TeamInfoAction teamInfoAction = new TeamInfoAction();

        // Only the numeric id is passed; success carries no data, so callers read the getters
        // afterwards.
        teamInfoAction.teamId = mTeamID;

        teamInfoAction.failedListener = new BaseAction.ActionFailedListener() {
            @Override
            public void onActionFailed(String error) {
                if (listener != null) {
                    listener.onFailure(error);
                }
            }
        };

        teamInfoAction.doneEndListener = new BaseAction.ActionDoneEndListener() {

            @Override
            public void onActionDoneEnd() {

                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };

        teamInfoAction.begin();

        return timeStamp;
    }

    /**
     * 发送更新群成员列表请求
     * 
     * @param listener 异步回调，用于返回更新群成员列表是否成功
     *          <ul>
     *          <li>onSuccess()更新成功</li>
     *          <li>onFailure(String error)更新成员列表失败</li>
     *          </ul>
     * @return 动作时间戳
     */
    public final long requestUpdateMemberList(final IMMyself.OnActionListener listener) {

        long timeStamp = System.currentTimeMillis() / 1000;

        if (!ImSessionManager.getInstance().isGroupsReady()) {

            if (listener != null) {
                AppContext.getMainHandler().post(new Runnable() {

                    @Override
                    public void run() {

                        listener.onFailure("Data Is Not Ready");
                    }
                });
            }

            return timeStamp;
        }

        if (mTeamID == 0) {
            AppContext.getMainHandler().post(new Runnable() {

                @Override
                public void run() {

                    if (listener != null) {
                        listener.onFailure("IMSDK Error");
                    }
                }
            });
            EmoticonText.logError();
            return timeStamp;
        }

        GroupMemberUpdateTask task = new GroupMemberUpdateTask();

        // The member and info tasks are addressed by the hex string from getGroupID, while
        // TeamInfoAction takes the numeric id.
        task.groupIdText = this.getGroupID();

        task.failedListener = new BaseAction.ActionFailedListener() {
            @Override
            public void onActionFailed(String error) {
                if (listener != null) {
                    listener.onFailure(error);
                }
            }
        };

        task.doneEndListener = new BaseAction.ActionDoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };

        task.begin();

        return timeStamp;
    }

    /**
     * 提交修改后的群名称和群自定义信息
     * 
     * @param listener 异步回调，用于返回提交新群信息是否成功
     *          <ul>
     *          <li>onSuccess()提交成功</li>
     *          <li>onFailure(String error)提交群信息失败</li>
     *          </ul>
     * @return 动作时间戳
     */
    public final long commitGroupInfo(final IMMyself.OnActionListener listener) {

        long timeStamp = System.currentTimeMillis() / 1000;

        if (!ImSessionManager.getInstance().isGroupsReady()) {

            if (listener != null) {
                AppContext.getMainHandler().post(new Runnable() {

                    @Override
                    public void run() {

                        listener.onFailure("Data Is Not Ready");
                    }
                });
            }
            return timeStamp;
        }

        if (mTeamID == 0) {
            AppContext.getMainHandler().post(new Runnable() {

                @Override
                public void run() {

                    if (listener != null) {
                        listener.onFailure("IMSDK Error");
                    }
                }
            });
            EmoticonText.logError();
            return timeStamp;
        }

        GroupInfoUpdateTask groupInfoUpdateTask = new GroupInfoUpdateTask();

        groupInfoUpdateTask.groupIdText = this.getGroupID();
        // The locally edited name and custom info are sent as the new name and notice; the local
        // fields keep these values whether the task succeeds or fails.
        groupInfoUpdateTask.newName = this.mGroupName;
        groupInfoUpdateTask.newNotice = this.mCustomGroupInfo;

        groupInfoUpdateTask.failedListener = new BaseAction.ActionFailedListener() {

            @Override
            public void onActionFailed(String error) {

                if (listener != null) {
                    listener.onFailure(error);
                }
            }
        };

        groupInfoUpdateTask.doneEndListener = new BaseAction.ActionDoneEndListener() {

            @Override
            public void onActionDoneEnd() {

                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };

        groupInfoUpdateTask.begin();

        // Returned at once; the task result arrives through the listener.
        return timeStamp;
    }

}
