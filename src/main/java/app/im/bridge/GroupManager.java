/*
 * Static entry point for group chat that validates arguments and session state, then either starts
 * a background task (file send, group delete, member add or remove, team create) or reports a
 * failure. Failures overwrite the shared lastError and notify the per-call listener; some notify
 * it directly, others post a task through AppContext's handler. The static initializer registers
 * observers with NotificationCenter, and those observers forward incoming group events to the
 * listener fields set through the setters. Most operations need the group module ready, and every
 * call returns a localId of current wall-clock seconds.
 */
package app.im.bridge;

import app.core.AppContext;
import app.storage.CodecUtils;
import app.storage.NotificationCenter;

import im.team.history.HistoryManager;
import im.team.history.TeamChatHistory;
import im.team.info.GroupInfoCache;
import im.team.info.TeamInfo;
import im.team.recent.RecentGroups;
import am.b.d.team.TeamMessage;
import am.b.d.team.TeamMessageManager;
import app.emoji.panel.EmoticonText;
import app.image.ImageCache;
import app.image.ImageFile;
import am.b.a.team.TeamCreate;
import app.filecache.FileMessageSendTask;
import app.group.task.GroupDeleteTask;
import app.group.task.GroupMemberAddTask;

import android.graphics.Bitmap;

import imsdk.data.IMMyself;
import imsdk.data.group.IMGroupInfo;
import imsdk.data.group.IMMyselfGroup;
import imsdk.data.group.IMSDKGroup;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class GroupManager {
    /**
     * GroupInitializedObserver reads this field directly, which is why it is package-private; null
     * means no events are delivered.
     */
    static IMMyselfGroup.OnGroupEventsListener groupEventsListener;
    static IMMyselfGroup.OnGroupMessageListener groupMessageListener;
    /**
     * Group-wide listener that hears sendBitmap outcomes and every notifySuccess, notifyFailure
     * and notifyDefaultFailure call, keyed by api name and localId; null skips these reports.
     */
    static IMMyselfGroup.OnGroupActionsListener groupActionsListener;
    // time of the last bitmap send, in milliseconds
    private static long lastSendTime;
    /**
     * Shared by all operations: each failing check overwrites it, so getLastError reports the most
     * recent failure in this class, not one tied to a particular call.
     */
    static String lastError;

    /**
     * Sends a photo to a group. It saves the bitmap as an image file, persists a Photo TeamMessage
     * and the group's chat history, moves the group to the front of recent groups, then starts a
     * FileMessageSendTask whose listeners report done, progress and failure. Validation,
     * rate-limit and JSON failures are reported synchronously to both the caller's listener and
     * groupActionsListener.
     */
    public static long sendBitmap(Bitmap bitmap, String idHexString, long timeoutSeconds, IMMyself.OnActionProgressListener listener) {
        // localId is wall-clock seconds and also serves as the message's local id and the task's
        // start time. For example, 12345678 ms gives 12345, so calls made within the same second
        // share a value.
        long localId = System.currentTimeMillis() / 1000;
        if (RecordSendHandler.checkGroupId(idHexString)) {
            // Limits sends to one per 1000 ms. With lastSendTime at 5000, a call at 5600 fails
            // with the rate-limit message and a call at 6000 passes. A value of zero means nothing
            // has been sent yet.
            if (lastSendTime == 0 || System.currentTimeMillis() - lastSendTime >= 1000) {
                // The time is stamped before any work is done, so a send that later fails on JSON
                // still counts toward the limit.
                lastSendTime = System.currentTimeMillis();
                ImageFile image = ImageCache.getInstance().saveBitmap(bitmap);
                image.saveFile();
                // The content records the saved file's name plus the bitmap's width and height.
                JSONObject jsonContent = new JSONObject();
                try {
                    jsonContent.put("fileID", image.name);
                    jsonContent.put("width", image.getBitmap().getWidth());
                    jsonContent.put("height", image.getBitmap().getHeight());
                    long groupId = CodecUtils.parseHexLong(idHexString);
                    // The message is keyed by group id and localId. It is saved and appended to
                    // the group's history, and the history's notification is posted, all before
                    // the network task begins.
                    TeamMessage groupMessage = TeamMessageManager.getInstance().getTeamMessage(groupId, localId);
                    groupMessage.teamId = groupId;
                    groupMessage.rawContent = jsonContent.toString();
                    groupMessage.type = TeamMessage.MessageType.Photo;
                    groupMessage.saveFile();
                    TeamChatHistory history = HistoryManager.getInstance().getChatHistory(groupMessage.teamId);
                    history.addMsgId(groupMessage.localId);
                    history.saveFile();
                    NotificationCenter.getInstance().postNotificationName(history.getNotificationKey());
                    // Recent groups are keyed by the caller's hex string exactly as it was passed
                    // in.
                    RecentGroups.getInstance().addGroupToFront(idHexString);
                    RecentGroups.getInstance().saveFile();
                    NotificationCenter.getInstance().postNotificationName("IMMyRecentGroupsDataChanged");
                    FileMessageSendTask task = new FileMessageSendTask();
                    // The done listener also gets the history and the message, alongside the
                    // caller's listener and localId.
                    task.doneEndListener = new BitmapSendDoneListener(history, groupMessage, listener, localId);
                    task.progressListener = new BitmapSendProgressListener(listener);
                    task.errorListener = new BitmapSendFailListener(listener, localId);
                    task.message = groupMessage;
                    // A non-positive timeoutSeconds keeps the task's default timeout.
                    if (timeoutSeconds > 0) {
                        task.timeoutSeconds = timeoutSeconds;
                    }
                    task.startTime = localId;
                    task.begin();
                } catch (JSONException e) {
                    // Only JSONException from the puts is caught. It is reported as "IMSDK Error"
                    // to both listeners.
                    e.printStackTrace();
                    EmoticonText.logError();
                    if (listener != null) {
                        listener.onFailure("IMSDK Error");
                    }
                    if (groupActionsListener != null) {
                        groupActionsListener.onActionFailure("sendBitmap", "IMSDK Error", localId);
                    }
                }
            } else {
                if (listener != null) {
                    listener.onFailure("发送频率太快");
                }
                if (groupActionsListener != null) {
                    groupActionsListener.onActionFailure("sendBitmap", "发送频率太快", localId);
                }
            }
        } else {
            if (listener != null) {
                // checkGroupId keeps its own error text, which getError reads here for both
                // listeners.
                listener.onFailure(RecordSendHandler.getError());
            }
            if (groupActionsListener != null) {
                groupActionsListener.onActionFailure("sendBitmap", RecordSendHandler.getError(), localId);
            }
        }
        return localId;
    }

    /**
     * Deletes a group the current user owns through GroupDeleteTask. Each rejection sets lastError
     * and posts a FailureNotifyTask through AppContext's handler, so the listener runs later
     * rather than inside this call. A parsed id of 0 is only logged, and the listener hears
     * nothing.
     */
    public static long dissolveGroup(String idHexString, IMMyself.OnActionListener listener) {
        long localId = System.currentTimeMillis() / 1000;
        if (!isInitialized()) {
            lastError = "group module not initialized yet.";
            if (listener != null) {
                AppContext.getHandler().post(new FailureNotifyTask(listener));
            }
        } else if (RecordSendHandler.checkGroupId(idHexString)) {
            // isOwnGroup repeats the initialized and id checks. It then requires the cached owner
            // id to equal the session user id and the group to be in the joined list.
            if (isOwnGroup(idHexString)) {
                long groupId = CodecUtils.parseHexLong(idHexString);
                if (groupId == 0) {
                    EmoticonText.logError();
                } else {
                    GroupDeleteTask task = new GroupDeleteTask();
                    task.failedListener = new GroupActionFailureCallback(listener);
                    task.doneEndListener = new GroupActionDoneCallback(listener);
                    task.groupId = groupId;
                    task.begin();
                }
            } else {
                lastError = "It is not your own group";
                if (listener != null) {
                    AppContext.getHandler().post(new FailureNotifyTask(listener));
                }
            }
        } else {
            lastError = RecordSendHandler.getError();
            if (listener != null) {
                AppContext.getHandler().post(new FailureNotifyTask(listener));
            }
        }
        return localId;
    }

    /**
     * Creates a Group-type team named groupName through TeamCreate. Failures are posted as a
     * ResultFailureTask. The returned localId is not passed to the request.
     */
    public static long createGroup(String groupName, IMMyself.OnActionResultListener listener) {
        long localId = System.currentTimeMillis() / 1000;
        if (!isInitialized()) {
            lastError = "group module not initialized yet.";
            if (listener != null) {
                AppContext.getHandler().post(new ResultFailureTask(listener));
            }
        } else if (getOwnGroupIds().size() > 0) {
            lastError = "You have already found a group.";
            if (listener != null) {
                AppContext.getHandler().post(new ResultFailureTask(listener));
            }
        } else if (RecordSendHandler.checkGroupName(groupName)) {
            TeamCreate create = new TeamCreate();
            // The result callback handles failure and the JSON receive callback handles the
            // server's reply; each holds the caller's listener.
            create.resultCallback = new CommonFailureListener(listener);
            create.jsonRecvCallback = new GroupUpdateListener(listener);
            create.teamType = TeamInfo.TeamType.Group;
            create.teamName = groupName;
            create.send();
        } else {
            lastError = RecordSendHandler.getError();
            if (listener != null) {
                AppContext.getHandler().post(new ResultFailureTask(listener));
            }
        }
        return localId;
    }

    /**
     * Adds a user to a group owned by the current user. The module readiness flag is checked here;
     * it holds only while logged in.
     */
    public static long addMember(String customUserId, String groupIdStr, IMMyself.OnActionListener listener) {
        long localId = System.currentTimeMillis() / 1000;
        if (!ImSessionManager.getInstance().isGroupsReady()) {
            lastError = "group module not initialized yet.";
            if (listener != null) {
                AppContext.getHandler().post(new FailureNotifyTask(listener));
            }
        } else if (RecordSendHandler.checkUserId(customUserId)) {
            if (RecordSendHandler.checkGroupId(groupIdStr)) {
                // getOwnGroupIds returns null when not logged in, which the readiness check
                // above has ruled out.
                if (getOwnGroupIds().contains(groupIdStr)) {
                    long groupId = CodecUtils.parseHexLong(groupIdStr);
                    // Ids that parse to zero or a negative value are only logged, and the listener
                    // gets no callback.
                    if (groupId <= 0) {
                        EmoticonText.logError();
                    } else {
                        IMGroupInfo info = GroupInfoCache.getInstance().getGroupInfo(groupId);
                        // The cached member list must be non-empty; an empty list is logged and
                        // the call ends with no callback.
                        if (info.getMemberList().size() <= 0) {
                            EmoticonText.logError();
                        } else if (info.getMemberList().contains(customUserId)) {
                            lastError = "Group already contain this member.";
                            if (listener != null) {
                                AppContext.getHandler().post(new FailureNotifyTask(listener));
                            }
                        } else {
                            // removing is left unset here. removeMember and quitGroup use the same
                            // task type with removing = true.
                            GroupMemberAddTask task = new GroupMemberAddTask();
                            task.failedListener = new AddMemberFailureCallback(listener);
                            task.doneEndListener = new GroupActionDoneCallback(listener);
                            task.customUserId = customUserId;
                            task.groupId = groupId;
                            task.begin();
                        }
                    }
                } else {
                    lastError = "It is not a group in my list";
                    if (listener != null) {
                        AppContext.getHandler().post(new FailureNotifyTask(listener));
                    }
                }
            } else {
                lastError = RecordSendHandler.getError();
                if (listener != null) {
                    AppContext.getHandler().post(new FailureNotifyTask(listener));
                }
            }
        } else {
            lastError = RecordSendHandler.getError();
            if (listener != null) {
                AppContext.getHandler().post(new FailureNotifyTask(listener));
            }
        }
        return localId;
    }

    /**
     * Stops the group recording through AudioRecordManager.stopRecord. A false return is reported
     * synchronously as "IMSDK Error".
     */
    public static long stopRecording(boolean shouldSend, long timeoutSeconds, IMMyself.OnActionListener listener) {
        long localId = System.currentTimeMillis() / 1000;
        // The callback gets the caller's listener and the same localId that is returned, so a
        // later success or failure can be matched to this call.
        if (!AudioRecordManager.getInstance().stopRecord(shouldSend, timeoutSeconds, new AudioSendCallback(listener, localId), localId) && listener != null) {
            listener.onFailure("IMSDK Error");
        }
        return localId;
    }

    /**
     * Reports a success to the caller's listener first, then to groupActionsListener with the api
     * name and localId. When AppContext is not ready, both are skipped and only a log entry is
     * made.
     */
    protected static void notifySuccess(IMMyself.OnActionListener listener, String api, long localId) {
        if (AppContext.isReady()) {
            if (listener != null) {
                listener.onSuccess();
            }
            if (groupActionsListener != null) {
                groupActionsListener.onActionSuccess(api, localId);
            }
            return;
        }
        EmoticonText.logError();
    }

    /**
     * Same order and readiness rule as notifySuccess, but the caller supplies the error text.
     */
    private static void notifyFailure(IMMyself.OnActionListener listener, String api, long localId, String error) {
        if (AppContext.isReady()) {
            if (listener != null) {
                listener.onFailure(error);
            }
            if (groupActionsListener != null) {
                groupActionsListener.onActionFailure(api, error, localId);
            }
            return;
        }
        EmoticonText.logError();
    }

    public static void setGroupActionsListener(IMMyselfGroup.OnGroupActionsListener listener) {
        groupActionsListener = listener;
    }

    public static void setGroupEventsListener(IMMyselfGroup.OnGroupEventsListener listener) {
        groupEventsListener = listener;
    }

    public static void setGroupMessageListener(IMMyselfGroup.OnGroupMessageListener listener) {
        groupMessageListener = listener;
    }

    /**
     * Requires both a logged-in session and a ready group module. addMember, sendGroupText,
     * removeMember and quitGroup check only isGroupsReady at their start.
     */
    public static boolean isInitialized() {
        if (!ImSessionManager.getInstance().isLoggedIn() || !ImSessionManager.getInstance().isGroupsReady()) {
            return false;
        }
        return true;
    }

    public static boolean isInMyGroup(String idHexString) {
        boolean result = false;
        if (isInitialized()) {
            if (RecordSendHandler.checkGroupId(idHexString)) {
                // Compares the parsed long against the session's joined ids, so this check is on
                // the numeric value rather than on the exact hex text used by the list-based
                // checks.
                result = ImSessionManager.getInstance().getGroupIds().contains(Long.valueOf(CodecUtils.parseHexLong(idHexString)));
            } else {
                lastError = RecordSendHandler.getError();
            }
        } else {
            lastError = "group module not initialized yet.";
        }
        return result;
    }

    /**
     * Returns true only when the cached owner uid equals the session uid and the group is also
     * among the joined ids. Failed preconditions set lastError and return false; a plain ownership
     * mismatch returns false without touching lastError.
     */
    public static boolean isOwnGroup(String idHexString) {
        boolean result = false;
        if (isInitialized()) {
            if (RecordSendHandler.checkGroupId(idHexString)) {
                long groupId = CodecUtils.parseHexLong(idHexString);
                TeamInfo teamInfo = GroupInfoCache.getInstance().getTeamInfo(groupId);
                System.out.println("teamInfo.mOwnerUID:" + teamInfo.ownerId);
                if (teamInfo.ownerId == ImSessionManager.getInstance().getUserId()) {
                    System.out.println("IMPrivateMyself.getInstance().getGroupIDList():" + ImSessionManager.getInstance().getGroupIds());
                    if (ImSessionManager.getInstance().getGroupIds().contains(Long.valueOf(groupId))) {
                        result = true;
                    }
                }
            } else {
                lastError = RecordSendHandler.getError();
            }
        } else {
            lastError = "group module not initialized yet.";
        }
        return result;
    }

    /**
     * Returns false without touching the recorder when the group id fails validation; otherwise it
     * returns the recorder's own result.
     */
    public static boolean startRecording(String idHexString) {
        if (!RecordSendHandler.checkGroupId(idHexString)) {
            return false;
        }
        return AudioRecordManager.getInstance().startGroupRecord(idHexString);
    }

    /**
     * Converts joined ids to Long.toHexString form, so 255 becomes "ff". Callers match against
     * this list with String equality, so their hex must be in that lowercase, unpadded form. A
     * zero id anywhere discards the whole list and returns null with "IMSDK Error".
     */
    public static ArrayList<String> getJoinedGroupIds() {
        if (isInitialized()) {
            ArrayList<String> groupIdHexStringsList = new ArrayList<>();
            for (Long groupId : ImSessionManager.getInstance().getGroupIds()) {
                if (groupId.longValue() != 0) {
                    groupIdHexStringsList.add(Long.toHexString(groupId.longValue()));
                } else {
                    EmoticonText.logError();
                    lastError = "IMSDK Error";
                    return null;
                }
            }
            return groupIdHexStringsList;
        }
        lastError = "group module not initialized yet.";
        return null;
    }

    /**
     * Builds the hex ids of joined groups the current user owns. A group counts as owned when the
     * cached owner uid equals the session uid and the group info's owner custom user id equals the
     * current custom user id. A uid match with a custom id mismatch is logged and skipped. A zero
     * id or a team not typed Group aborts with null and "IMSDK Error".
     */
    public static ArrayList<String> getOwnGroupIds() {
        if (isInitialized()) {
            ArrayList<String> groupIdHexStringsList = new ArrayList<>();
            System.out.println("IMPrivateMyself.getInstance().getGroupIDList():" + ImSessionManager.getInstance().getGroupIds());
            for (Long groupId : ImSessionManager.getInstance().getGroupIds()) {
                if (groupId.longValue() != 0) {
                    TeamInfo teamInfo = GroupInfoCache.getInstance().getTeamInfo(groupId.longValue());
                    if (teamInfo.type != TeamInfo.TeamType.Group) {
                        EmoticonText.logError();
                        lastError = "IMSDK Error";
                        return null;
                    } else if (teamInfo.ownerId == ImSessionManager.getInstance().getUserId()) {
                        if (GroupInfoCache.getInstance().getGroupInfo(groupId.longValue()).getOwnerCustomUserID().equals(IMMyself.getCustomUserID())) {
                            groupIdHexStringsList.add(Long.toHexString(groupId.longValue()));
                        } else {
                            EmoticonText.logError();
                        }
                    }
                } else {
                    EmoticonText.logError();
                    lastError = "IMSDK Error";
                    return null;
                }
            }
            System.out.println("IMPrivateMyself.getInstance().getOwnGroupIDList():" + groupIdHexStringsList);
            return groupIdHexStringsList;
        }
        lastError = "group module not initialized yet.";
        return null;
    }

    /**
     * Sends text to a joined group. The checks run in this order: group module ready, valid text,
     * valid id, joined, nonzero id, and the current user in the cached member list. Each failure
     * sets lastError and posts its own failure task. On success, the Normal message is saved and
     * appended to history, the group moves to the front of recent groups, and a
     * FileMessageSendTask starts.
     */
    public static long sendGroupText(String text, String groupIdStr, IMMyself.OnActionListener listener) {
        long localId = System.currentTimeMillis() / 1000;
        if (ImSessionManager.getInstance().isGroupsReady()) {
            if (RecordSendHandler.checkText(text)) {
                if (RecordSendHandler.checkGroupId(groupIdStr)) {
                    if (isInMyGroup(groupIdStr)) {
                        long groupId = CodecUtils.parseHexLong(groupIdStr);
                        // A zero id is logged and ends the call without notifying the listener.
                        if (groupId == 0) {
                            EmoticonText.logError();
                        } else {
                            IMGroupInfo info = GroupInfoCache.getInstance().getGroupInfo(groupId);
                            if (info.getMemberList().contains(IMMyself.getCustomUserID())) {
                                TeamMessage teamMessage = TeamMessageManager.getInstance().getTeamMessage(groupId, localId);
                                teamMessage.type = TeamMessage.MessageType.Normal;
                                teamMessage.teamId = groupId;
                                teamMessage.rawContent = text;
                                teamMessage.saveFile();
                                TeamChatHistory history = HistoryManager.getInstance().getChatHistory(groupId);
                                history.addMsgId(localId);
                                history.saveFile();
                                // Unlike sendBitmap, this notification carries the message object
                                // itself, and the history id comes from localId directly.
                                NotificationCenter.getInstance().postNotification(history.getNotificationKey(), teamMessage);
                                RecentGroups.getInstance().addGroupToFront(groupIdStr);
                                RecentGroups.getInstance().saveFile();
                                NotificationCenter.getInstance().postNotificationName("recentGroupsChanged");
                                FileMessageSendTask task = new FileMessageSendTask();
                                task.doneEndListener = new SendGroupTextDoneCallback(history, teamMessage, listener);
                                task.errorListener = new SendGroupTextFailureCallback(listener);
                                task.message = teamMessage;
                                // No timeout or progress listener is set, so the task's own
                                // defaults apply.
                                task.begin();
                            } else {
                                // Before failing, the cached team model and member list are
                                // printed to stdout.
                                TeamInfo teamInfo = GroupInfoCache.getInstance().getTeamInfo(groupId);
                                System.out.println(teamInfo.getModelHashMap());
                                System.out.println(info.getMemberList());
                                lastError = "It is not a group in my list.";
                                if (listener != null) {
                                    AppContext.getHandler().post(new SendGroupTextNotMemberFailure(listener));
                                }
                            }
                        }
                    } else {
                        System.out.println(getJoinedGroupIds());
                        lastError = "It is not a group in my list.";
                        if (listener != null) {
                            AppContext.getHandler().post(new SendGroupTextNotJoinedFailure(listener));
                        }
                    }
                } else {
                    lastError = RecordSendHandler.getError();
                    if (listener != null) {
                        AppContext.getHandler().post(new SendGroupTextInvalidGroupIdFailure(listener));
                    }
                }
            } else {
                lastError = RecordSendHandler.getError();
                if (listener != null) {
                    AppContext.getHandler().post(new SendGroupTextInvalidTextFailure(listener));
                }
            }
        } else {
            lastError = "group module not initialized yet.";
            if (listener != null) {
                AppContext.getHandler().post(new SendGroupTextNotInitFailure(listener));
            }
        }
        return localId;
    }

    /**
     * Removes another member from a group the current user owns. The checks run in this order:
     * ready, valid user id, valid group id, joined, owned, positive id, non-empty member list,
     * user is a member, user is not self. Each named failure posts its own task; a non-positive id
     * and an empty member list are only logged.
     */
    public static long removeMember(String customUserId, String groupIdStr, IMMyself.OnActionListener listener) {
        long localId = System.currentTimeMillis() / 1000;
        if (!ImSessionManager.getInstance().isGroupsReady()) {
            lastError = "group module not initialized yet.";
            if (listener != null) {
                AppContext.getHandler().post(new RemoveMemberNotInitFailure(listener));
            }
        } else if (RecordSendHandler.checkUserId(customUserId)) {
            if (RecordSendHandler.checkGroupId(groupIdStr)) {
                // getJoinedGroupIds and getOwnGroupIds return null when not logged in, which
                // the readiness check above has ruled out.
                if (getJoinedGroupIds().contains(groupIdStr)) {
                    if (getOwnGroupIds().contains(groupIdStr)) {
                        long groupId = CodecUtils.parseHexLong(groupIdStr);
                        if (groupId <= 0) {
                            EmoticonText.logError();
                        } else {
                            IMGroupInfo info = GroupInfoCache.getInstance().getGroupInfo(groupId);
                            if (info.getMemberList().size() == 0) {
                                EmoticonText.logError();
                            } else if (info.getMemberList().contains(customUserId)) {
                                // Removing yourself is refused here; quitGroup takes the current
                                // user out instead.
                                if (customUserId.equals(IMMyself.getCustomUserID())) {
                                    lastError = "Couldn't remove yourself.";
                                    if (listener != null) {
                                        AppContext.getHandler().post(new RemoveMemberSelfFailure(listener));
                                    }
                                } else {
                                    // Removal runs through GroupMemberAddTask with removing =
                                    // true.
                                    GroupMemberAddTask task = new GroupMemberAddTask();
                                    task.failedListener = new RemoveMemberFailureCallback(listener);
                                    task.doneEndListener = new RemoveMemberDoneCallback(listener);
                                    task.groupId = groupId;
                                    task.customUserId = customUserId;
                                    task.removing = true;
                                    task.begin();
                                }
                            } else {
                                lastError = "The user is not a member of Group.";
                                if (listener != null) {
                                    AppContext.getHandler().post(new RemoveMemberNotMemberFailure(listener));
                                }
                            }
                        }
                    } else {
                        lastError = "It is not my own Group.";
                        if (listener != null) {
                            AppContext.getHandler().post(new RemoveMemberNotOwnerFailure(listener));
                        }
                    }
                } else {
                    lastError = "It is not a group in my list";
                    if (listener != null) {
                        AppContext.getHandler().post(new RemoveMemberNotJoinedFailure(listener));
                    }
                }
            } else {
                lastError = RecordSendHandler.getError();
                if (listener != null) {
                    AppContext.getHandler().post(new RemoveMemberInvalidGroupIdFailure(listener));
                }
            }
        } else {
            lastError = RecordSendHandler.getError();
            if (listener != null) {
                AppContext.getHandler().post(new RemoveMemberInvalidUserIdFailure(listener));
            }
        }
        return localId;
    }

    /**
     * Leaves a joined group the user does not own by removing the current custom user id through
     * GroupMemberAddTask. Apart from the not-ready case, which is posted, failures call
     * listener.onFailure directly inside this call, with lastError as the text.
     */
    public static long quitGroup(String groupIdStr, IMMyself.OnActionListener listener) {
        long localId = System.currentTimeMillis() / 1000;
        if (!ImSessionManager.getInstance().isGroupsReady()) {
            lastError = "group module not initialized yet.";
            if (listener != null) {
                AppContext.getHandler().post(new FailureNotifyTask(listener));
            }
        } else if (RecordSendHandler.checkGroupId(groupIdStr)) {
            // An owner is refused before the joined check is made.
            if (getOwnGroupIds().contains(groupIdStr)) {
                lastError = "Couldn't quit your owner Group.";
                if (listener != null) {
                    listener.onFailure(lastError);
                }
            } else if (getJoinedGroupIds().contains(groupIdStr)) {
                // Group info comes from IMSDKGroup here rather than from GroupInfoCache. A null
                // result is logged and ends the call with no callback.
                IMGroupInfo info = IMSDKGroup.getGroupInfo(groupIdStr);
                if (info == null) {
                    EmoticonText.logError();
                } else if (info.getMemberList().contains(IMMyself.getCustomUserID())) {
                    long groupId = CodecUtils.parseHexLong(groupIdStr);
                    if (groupId <= 0) {
                        EmoticonText.logError();
                    } else {
                        GroupMemberAddTask task = new GroupMemberAddTask();
                        // Failure uses the same generic callback as dissolveGroup, and success
                        // uses removeMember's done callback.
                        task.failedListener = new GroupActionFailureCallback(listener);
                        task.doneEndListener = new RemoveMemberDoneCallback(listener);
                        task.groupId = groupId;
                        task.customUserId = IMMyself.getCustomUserID();
                        task.removing = true;
                        task.begin();
                    }
                } else {
                    lastError = "It is not a group in my list.";
                    if (listener != null) {
                        listener.onFailure(lastError);
                    }
                }
            } else {
                lastError = "It is not a group in my list.";
                if (listener != null) {
                    listener.onFailure(lastError);
                }
            }
        } else {
            lastError = RecordSendHandler.getError();
            if (listener != null) {
                listener.onFailure(lastError);
            }
        }
        return localId;
    }

    /**
     * Like notifyFailure, but the error text comes from RecordSendHandler's last error.
     */
    protected static void notifyDefaultFailure(IMMyself.OnActionListener listener, String api, long localId) {
        String error = RecordSendHandler.getError();
        if (AppContext.isReady()) {
            if (listener != null) {
                listener.onFailure(error);
            }
            if (groupActionsListener != null) {
                groupActionsListener.onActionFailure(api, error, localId);
            }
            return;
        }
        EmoticonText.logError();
    }

    /**
     * Returns the text left by the most recent failing call in this class, or the initial value if
     * nothing has failed yet.
     */
    public static String getLastError() {
        return lastError;
    }

    static {
        // Runs once, on first use of the class, so these observers are registered before any
        // GroupManager operation starts. Each notification name maps to exactly one observer
        // instance for the life of the process.
        NotificationCenter.getInstance().addObserver("GroupInitialized", new GroupInitializedObserver());
        NotificationCenter.getInstance().addObserver("GroupDeletedByUser", new GroupDeletedObserver());
        NotificationCenter.getInstance().addObserver("GroupNameUpdated", new CustomGroupInfoObserver());
        NotificationCenter.getInstance().addObserver("CustomGroupInfoUpdated", new GroupInfoUpdateObserver());
        NotificationCenter.getInstance().addObserver("GroupMemberUpdated", new GroupMemberChangeObserver());
        NotificationCenter.getInstance().addObserver("AddedToGroup", new GroupAddedObserver());
        NotificationCenter.getInstance().addObserver("RemovedFromGroup", new GroupRemovedObserver());
        NotificationCenter.getInstance().addObserver("IMReceiveTextFromGroup", new GroupTextMessageObserver());
        NotificationCenter.getInstance().addObserver("IMReceiveCustomMessageFromGroup", new CustomMessageObserver());
        NotificationCenter.getInstance().addObserver("IMReceiveBitmapFromGroup", new PhotoMessageObserver());
        NotificationCenter.getInstance().addObserver("IMReceiveBitmapMessageFromGroup", new GroupBitmapMessageObserver());
        NotificationCenter.getInstance().addObserver("IMReceiveBitmapProgressFromGroup", new GroupBitmapProgressObserver());
        lastSendTime = 0L;
        lastError = "";
    }
}
