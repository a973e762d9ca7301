package imsdk.data.recentcontacts;

import app.im.bridge.RecentContactsManager;

import imsdk.data.IMSDK;

import java.util.ArrayList;

/**
 *\addtogroup recent_user_chat_message
 *\{
 */

/**
 * 管理最近联系人，最近聊天消息和联系人聊天消息的数据的API集合类
 */
public final class IMMyselfRecentContacts
{

    /**
     * \brief 清空全部未读消息
     * @param 无
     * @return 返回true表示清空数据成功；返回false表示清空失败。
     */
    public static boolean clearUnreadChatMessage()
    {
        // Clears the unread state of every recent contact at once; on false, getLastError() holds
        // the reason.
        return RecentContactsManager.clearUnreadChatMessage();
    }

    /**
     * \brief 清空指定用户的未读消息
     * @param [in] userID 该用户标识
     * @return 返回true表示清空数据成功；返回false表示清空失败。
     **/
    public static boolean clearUnreadChatMessage(String userID)
    {
        // Only this user's unread messages are cleared; other contacts keep their unread counts.
        return RecentContactsManager.clearUnreadChatMessage(userID);
    }

    /**
     * \brief 获取对应用户的聊天消息数目
     * @param [in] userID 待查询的用户标识
     * @return 返回找到的指定的用户的聊天消息数目。
     */
    public static int getChatMessageCount(String userID)
    {
        // This count is the valid range for the index passed to getUserChatMessage, from 0 to the
        // count minus 1.
        return RecentContactsManager.getChatMessageCount(userID);
    }

    /**
     * \brief获取最近一次操作的错误信息
     * @param 无
     * @return 最新的错误信息。
     */
    public static String getLastError()
    {
        // Holds the reason for the most recent failed call made through this class.
        return RecentContactsManager.getLastError();
    }

    /**
     * \brief 获取未读聊天消息总数
     * @param 无
     * @return 获取到未读聊天消息的总数
     */
    public static long getUnreadChatMessageCount()
    {
        // Returns a long, while the per-user count from getChatMessageCount is an int.
        return RecentContactsManager.getUnreadChatMessageCount();
    }

    /**
     * \brief 获取指定用户的指定索引中的聊天消息
     * @param [in] userID 要获取聊天消息的用户标识。
     * @param [in] index 要获取聊天消息的索引。
     */
    public static IMUserChatMessage getUserChatMessage(String userID, int index)
    {
        // index counts within this user's messages; see getChatMessageCount for the range.
        return RecentContactsManager.getUserChatMessage(userID, index);
    }

    /**
     * \brief 获取最近联系人列表
     * @param 无
     * @return 
     * 返回最近联系人列表。
     */
    public static ArrayList<String> getUsersList()
    {
        // Each entry is a userID accepted by the per-user methods in this class.
        return RecentContactsManager.getUsersList();
    }

    /**
     * \brief 删除指定用户以及它相关的数据
     * @param [in] userID 要删除的用户标识
     * @return 
     * 返回true表示删除指定的用户。
     * 返回false表示删除失败。
     */
    public static boolean removeUser(String userID)
    {
        // Removes the user together with that user's related data, not only the entry in the list.
        return RecentContactsManager.removeUser(userID);
    }

    /**
     * \brief 设置获取最近联系人数据变更的监听者
     * 
     * 设置后，当最近联系人数据变更时会回调 @ref IMSDK.OnDataChangedListener。
     * @param [in] listener 最近联系人监听代理。
     * @return 无。
     */
    public static void setOnDataChangedListener(IMSDK.OnDataChangedListener listener){
        // This listener is called whenever recent contact data changes.
        RecentContactsManager.setOnDataChangedListener(listener);
    }
}
