package imsdk.data.group;

import app.im.bridge.GroupManager;

import android.graphics.Bitmap;

import imsdk.data.IMMyself;

import java.util.ArrayList;

/**
 * <pre>
 * 群组管理类
 * </pre>
 */
public final class IMMyselfGroup {

    /**
     * 上一次发出信息的时间
     */
    private static long sLastSendTextTimeMillis = 0;
    
    /**
     * 判断群组功能是否初始化完全
     * 
     * @return 是否初始化完全
     */
    public static boolean isInitialized() {

        // Every method below delegates directly to GroupManager. Validation, callback threading
        // and error state all live there.
        return GroupManager.isInitialized();
    }


    /**
     * 获取群组列表
     * 
     * @return 群组的ID列表
     */
    public static ArrayList<String> getMyGroupList() {
        
        // The ids are expected in the same hex string form that IMGroupInfo.getGroupID produces.
        return GroupManager.getJoinedGroupIds();
    }

    /**
     * 检测某群是否在我的群列表中
     * 
     * @param groupID 群组ID
     * @return 该群是否在我的群列表中
     */
    public static boolean isGroupInMyList(String groupID) {
        
        return GroupManager.isInMyGroup(groupID);
    }

    /**
     * 判断某个群组是否为我所属的群
     * 
     * @param groupID 需要判断的群组ID
     * @return 是否为我所属的群
     */
    public static boolean isMyOwnGroup(String groupID) {
        
        return GroupManager.isOwnGroup(groupID);
    }

    /**
     * 获取我创建的群组的ID列表
     * 
     * @return 返回我创建的群组的ID列表
     */
    public static ArrayList<String> getMyOwnGroupIDList() {
        
        return GroupManager.getOwnGroupIds();
    }

    /**
     * 获取最后一条错误信息
     * 
     * @return 最后一条错误信息
     */
    public static String getLastError() {
        
        // This reports GroupManager's own error state, which is separate from
        // IMSDKGroup.getLastError.
        return GroupManager.getLastError();
    }


    /**
     * 设置群组行为监听器
     * 
     * @param listener 群组行为监听器
     */
    public static void setOnGroupActionsListener(OnGroupActionsListener listener) {
        
        GroupManager.setGroupActionsListener(listener);
    }

    /**
     * 群组行为监听器
     * 
     *
     */
    public interface OnGroupActionsListener {

        /**
         * 群组动作成功
         * 
         * @param groupID 动作群组ID
         * @param actionTimestamp 动作成功时间戳
         */
        void onActionSuccess(String groupID, long actionTimestamp);

        /**
         * 群组动作失败
         * 
         * @param groupID 群组ID
         * @param error 错误信息
         * @param actionTimestamp 动作失败时间戳
         */
        void onActionFailure(String groupID, String error, long actionTimestamp);

    }

    /**
     * 设置群组事件监听器
     * 
     * @param listener 群组事件监听器
     */
    public static void setOnGroupEventsListener(OnGroupEventsListener listener) {
        
        GroupManager.setGroupEventsListener(listener);
    }

    /**
     * 群组事件监听器
     * 
     *
     */
    public interface OnGroupEventsListener {

        /**
         * @param groupID 群组id
         * @param timestamp 时间戳
         */
        void onAddedToGroup(String groupID, long timestamp);

        /**
         * @param groupID 群组
         * @param customGroupInfo 自定义群信息
         * @param timestamp 时间戳
         */
        void onCustomGroupInfoUpdated(String groupID, String customGroupInfo, long timestamp);

        /**
         * 群被某用户删除
         * 
         * @param groupID 群组id
         * @param customUserID 用户ID
         * @param timestamp 时间戳
         */
        void onGroupDeletedByUser(String groupID, String customUserID, long timestamp);

        /**
         * @param customUserIDList 群成员自定义用户ID
         * @param groupID 群组id
         * @param timestamp 时间戳
         */
        void onGroupMemberUpdated(ArrayList<String> customUserIDList, String groupID, long timestamp);

        /**
         * @param groupID 群id
         * @param groupName 群名
         * @param timestamp 时间戳
         */
        void onGroupNameUpdated(String groupID, String groupName, long timestamp);

        /**
         * 初始化群组列表完成
         */
        void onInitialized();

        /**
         * @param groupID 群组id
         * @param customUserID 用户ID
         * @param timestamp 时间戳
         */
        void onRemovedFromGroup(String groupID, String customUserID, long timestamp);

    }

    /**
     * 设置群组消息监听器
     * 
     * @param listener 群组消息监听器
     */
    public static void setOnGroupMessageListener(OnGroupMessageListener listener) {
        
        GroupManager.setGroupMessageListener(listener);
    }

    /**
     * 群组消息监听器
     * 
     *
     */
    public interface OnGroupMessageListener {

        /**
         * @param orgBitmap 原始图片
         * @param groupID 群id
         * @param senderID 发送者ID
         * @param timestamp 时间戳
         */
        void onReceiveBitmap(Bitmap orgBitmap, String groupID, String senderID, long timestamp);

        /**
         * @param groupID 群id
         * @param senderID 发送者ID
         * @param msgid 消息ID
         * @param timestamp 时间戳
         */
        void onReceiveBitmapMessage(String groupID, String senderID, String msgid, long timestamp);

        /**
         * @param bitmapProgress 图片接收进度
         * @param groupID 群id
         * @param senderID 发送者ID
         * @param timestamp 时间戳
         */
        void onReceiveBitmapProgress(double bitmapProgress, String groupID, String senderID, long timestamp);

        /**
         * @param customMessage 自定义消息
         * @param groupID 群id
         * @param senderID 发送者ID
         * @param timestamp 时间戳
         */
        void onReceiveCustomMessage(String customMessage, String groupID, String senderID, long timestamp);

        /**
         * @param message 文本消息
         * @param groupID 群id
         * @param senderID 发送者ID
         * @param timestamp 时间戳
         */
        void onReceiveText(String message, String groupID, String senderID, long timestamp);
    }


    /**
     * 创建群组
     * 
     * @param groupName 群名称
     * @param listener 异步回调，用于返回创建群是否成功
     * @return 动作时间戳
     */
    public static long createGroup(String groupName, final IMMyself.OnActionResultListener listener) {
        
        // The returned timestamp lets callers correlate the later OnGroupActionsListener
        // callbacks.
        return GroupManager.createGroup(groupName, listener);
    }

    /**
     * 退出群组
     * 
     * @param groupID 要退出的群组ID
     * @param listener 异步回调，用于返回退出群是否成功
     * @return 动作时间戳
     */
    public static long quitGroup(String groupID, IMMyself.OnActionListener listener) {
        
        return GroupManager.quitGroup(groupID, listener);
    }

    /**
     * 解散群组
     * 
     * @param groupID 需要解散的群组ID
     * @param listener 异步回调，用于返回解散群是否成功
     * @return 动作时间戳
     */
    public static long deleteGroup(String groupID, IMMyself.OnActionListener listener) {
        
        // deleteGroup maps to GroupManager.dissolveGroup, which disbands the whole group rather
        // than removing one entry.
        return GroupManager.dissolveGroup(groupID, listener);
    }

    /**
     * 踢除群成员
     * 
     * @param groupID 群组
     * @param customID 要踢出的成员id
     * @param listener 异步回调，用于返回踢除成员是否成功
     * @return 动作时间戳
     */
    public static long removeMember(String groupID, String customID,
            IMMyself.OnActionListener listener) {
        
        return GroupManager.removeMember(customID, groupID, listener);
    }

    /**
     * 添加群成员
     * 
     * @param groupID 群组
     * @param newMemberCustomID 需要添加的新成员的id
     * @param listener 异步回调，用于返回加入新成员是否成功
     * @return 动作时间戳
     */
    public static long addMemeber(String groupID, String newMemberCustomID,
            IMMyself.OnActionListener listener) {
        
        return GroupManager.addMember(newMemberCustomID, groupID, listener);
    }

    /**
     * 停止录制
     * 
     * @param send 是否发送录音
     * @param timeoutSeconds 发送超时秒数，不大于0表示用默认
     * @param listener 异步回调
     * @return 动作时间戳
     */
    public static long stopRecording(boolean send, long timeoutSeconds, IMMyself.OnActionListener listener) {
        
        // The send flag and the timeout are passed straight through as
        // GroupManager.stopRecording's arguments; the group is the one given to startRecording.
        return GroupManager.stopRecording(send, timeoutSeconds, listener);
    }

    /**
     * 开始录制
     * 
     * @param groupID 群组ID
     * @return 是否成功
     */
    public static boolean startRecording(String groupID) {
        
        // The boolean returned is GroupManager.startRecording's result for this group.
        return GroupManager.startRecording(groupID);
    }

    /**
     * 发送图片消息
     * 
     * @param orgBitmap 要发送的图片
     * @param groupID 接受者的群组ID
     * @param timeoutSeconds 发送超时秒数，不大于0表示用默认
     * @param customListener 用于回调动作的处理过程
     * @return 动作时间戳
     */
    public static long sendBitmap(Bitmap orgBitmap, String groupID, long timeoutSeconds,
            final IMMyself.OnActionProgressListener customListener) {
        
        // The timeout is forwarded unchanged. Progress itself is reported through
        // customListener.
        return GroupManager.sendBitmap(orgBitmap, groupID, timeoutSeconds,
                customListener);
    }

    /**
     * 发送文本消息
     * 
     * @param groupID 接受者的群组ID
     * @param message 要发送的消息
     * @param listener 异步回调，用于返回发送消息是否成功
     * @return 动作时间戳
     */
    public static long sendText(String groupID, String message, IMMyself.OnActionListener listener) {
        // As with one-to-one texts, a text within one second of the last one sent is refused.
        if (sLastSendTextTimeMillis != 0 && System.currentTimeMillis() - sLastSendTextTimeMillis < 1000) {
            if (listener != null) {
                listener.onFailure("发送频率太快");
            }
            return System.currentTimeMillis() / 1000;
        }
        sLastSendTextTimeMillis = System.currentTimeMillis();

        // GroupManager.sendGroupText takes the message first, then the group.
        return GroupManager.sendGroupText(message, groupID, listener);
    }

}
