package imsdk.data.relations;

import app.im.bridge.UsersRelations;

import imsdk.data.IMMyself;

import java.util.ArrayList;

/**
 *\addtogroup relations
 *\{
 */

/**
 * 管理用户间关系的API集合类。
 *
 */
public final class IMMyselfUsersRelations {
    /**
     * Callbacks for relation events; timestamp comes with each event from the other user.
     */
    public interface OnUsersRelationsEventListener {
        void onReceiveFriendRequest(String fromCustomUserID, String message, long timestamp);
        void onReceiveAgreeToFriendRequest(String fromCustomUserID, long timestamp);
        void onReceiveRejectToFriendRequest(String fromCustomUserID, String message, long timestamp);
        void onBuildFriendshipWithUser(String fromCustomUserID, long timestamp);
        /**
         * Called once relation data is ready; isInitialized() reports the same state for polling.
         */
        void onInitialized();
    }
    /**
     * \brief 设定对象代理。
     *
     * 设定此对象代理之后，监听用户关系事件。
     * @param [in] listener 用户关系事件的回调接口对象。
     * @return 无。
     */
    public static void setOnUsersRelationsEventListener(
            OnUsersRelationsEventListener listener) {
        // Only the listener passed here receives the callbacks of OnUsersRelationsEventListener.
        UsersRelations.setListener(listener);
    }

    /**
     * 检测用户关系操作是否准备就绪的API。
     *
     * @return 布尔值，若为true，表示用户关系功能可以正常使用；若为false，则不可正常使用。
     */
    public static boolean isInitialized()
    {
    	// Check this before calling the query methods below, such as isMyFriend and
    	// getFriendsList.
    	return UsersRelations.isInitialized();
    }
    
    /**
     * \brief 获取最近一次操作的错误信息。
     * @return 错误信息字符串。
     */
    public static String getLastError() {
        // Holds the reason for the most recent failed relation operation.
        return UsersRelations.getLastError();
    }

    /**
     * \brief 发送好友申请。
     *
     * 发送对指定用户的好友申请。
     * 目标用户会收到 @ref IMMyselfUsersRelations.OnUsersRelationsEventListener.onReceiveFriendRequest 回调。
     *
     * @param [in] customUserID 目标用户标识。
     * @param [in] addWording 好友申请附言。
     * @param [in] addSource 好友来源。
     * @param [in] listener 请求结果回调。
     * @return 请求标识。
     */
    public static long sendFriendRequest(String customUserID, String addWording, long addSource, IMMyself.OnActionListener listener) {

        // The outcome arrives through listener; the returned value only identifies the request.
        return UsersRelations.sendFriendRequest(addWording, customUserID, addSource, listener);
    }

    /**
     * \brief 拒绝添加用户为好友。
     *
     * 拒绝添加用户为好友，对方会收到 @ref IMMyselfUsersRelations.OnUsersRelationsEventListener.onReceiveRejectToFriendRequest 回调。
     *
     * @param [in] customUserID 目标用户标识。
     * @param [in] rejectWording 拒绝好友请求的附言。
     * @param [in] rejectSource 拒绝好友申请的来源。
     * @param [in] listener 拒绝加好友请求的结果回调。
     * @return 请求标识。
     */
    public static long rejectToFriendRequest(String customUserID, String rejectWording, long rejectSource, IMMyself.OnActionListener listener) {

        // The other user receives onReceiveRejectToFriendRequest, with rejectWording as its
        // message.
        return UsersRelations.rejectFriendRequest(rejectWording, customUserID, rejectSource, listener);
    }

    /**
     * \brief 同意加用户好友。
     *
     * @param [in] customUserID 目标用户标识。
     * @param [in] agreeSource 未使用。
     * @param [in] listener 同意加好友是否成功的回调。
     * @return 请求标识。
     */
    public static long agreeToFriendRequest(String customUserID, long agreeSource, IMMyself.OnActionListener listener) {

    	// agreeSource is not passed on, so any value gives the same request.
    	return UsersRelations.agreeFriendRequest(customUserID, listener);
    }

    /**
     * \brief 删除某用户的好友身份。
     *
     * 与指定用户解除好友关系。
     * @param [in] customUserID 目标用户标识。
     * @param [in] deleteSource 删除好友时的来源。
     * @param [in] listener 删除好友是否成功的回调。
     * @return 请求标识。
     */
    public static long removeUserFromFriendsList(String customUserID, long deleteSource, IMMyself.OnActionListener listener) {

    	// deleteSource is passed on unchanged, together with the listener.
    	return UsersRelations.removeFriend(customUserID, deleteSource, listener);
    }

    /**
     * \brief 判定用户是否是自己好友列表中的用户。
     *
     * @param [in] customUserID 目标用户标识。
     * @return 若此用户在好友列表中，则返回true，反之则返回false。
     */
    public static boolean isMyFriend(String customUserID) {
    	// Answers from the friends list that getFriendsList() also returns.
    	return UsersRelations.isFriend(customUserID);
    }

    /**
     * \brief 获取自己的好友列表。
     *
     * 获取当前登录用户的好友列表。
     * @param 无。
     * @return 用户自定义标识的列表。
     */
    public static ArrayList<String> getFriendsList()
    {
    	return UsersRelations.getFriendsList();
    }

    /**
     * \brief 将指定用户移动到当前登录用户的黑名单列表中。
     * @param [in] customUserID 目标用户标识。
     * @param [in] addBlacklistSource 添加黑名单来源。
     * @param [in] listener 是否成功将对应用户移动到自己的黑名单列表中的回调接口。
     * @return 请求标识。
     */
    public static long moveUserToBlacklist(String customUserID, long addBlacklistSource, IMMyself.OnActionListener listener) {
        // addBlacklistSource is passed on unchanged; the result arrives through listener.
        return UsersRelations.buildFriendship(customUserID, addBlacklistSource, listener);
    }

    /**
     * \brief 将指定用户从我的黑名单中移除。
     * @param [in] customUserID 目标用户标识。
     * @param [in] removeFromBlacklistFlag 从黑名单中移除用户的标志位。
     * @param [in] listener 移除是否成功的回调接口对象。
     * @return 请求标识。
     */
    public static long removeUserFromBlacklist(String customUserID, long removeFromBlacklistFlag, IMMyself.OnActionListener listener) {
        // removeFromBlacklistFlag is passed on unchanged; the result arrives through listener.
        return UsersRelations.removeFromBlacklist(customUserID, removeFromBlacklistFlag, listener);
    }

    /**
     * \brief 判定用户是否是自己黑名单列表中的用户。
     * @param [in] customUserID 用户自定义标识。
     * @return 若此用户在黑名单列表中，则返回true，反之则返回false。
     */
    public static boolean isMyBlacklistUser(String customUserID) {
        // Answers from the blacklist that getBlackList() also returns.
        return UsersRelations.isBlacklisted(customUserID);
    }

    /**
     * \brief 获取自己的黑名单列表。
     * @param 无。
     * @return 用户自定义标识的列表。
     */
    public static ArrayList<String> getBlackList(){
        return UsersRelations.getBlacklist();
    }
}
