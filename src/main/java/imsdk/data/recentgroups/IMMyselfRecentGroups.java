package imsdk.data.recentgroups;

import app.im.bridge.RecentGroupsManager;

import imsdk.data.IMSDK;

import java.util.ArrayList;

/**
 * \addtogroup recent_groups
 * \{
 */

/**
 *  管理最近群组，最近聊天消息和群组聊天消息的数据的API集合类
 */
public final class IMMyselfRecentGroups
{

    /**
     * \brief 清空全部未读消息
     * @param 无
     * @return 返回true表示清空数据成功；返回false表示清空失败。
     */
    public static boolean clearUnreadChatMessage()
    {
        // Clears the unread state of every recent group at once; on false, getLastError() holds
        // the reason.
        return RecentGroupsManager.clearUnreadChatMessage();
    }

    /**
     * \brief 清空指定群组的未读消息
     * @param [in] groupID 该群组标识。
     * @return 返回true表示清空数据成功；返回false表示清空失败。
     **/
    public static boolean clearUnreadChatMessage(String groupID)
    {
        // Only this group's unread messages are cleared; other groups keep their counts.
        return RecentGroupsManager.clearUnreadChatMessage(groupID);
    }

    /**
     *\brief 获取对应群组的聊天消息数目
     * @param [in] groupID 待查询的群组标识。
     * @return 返回找到的指定的群组的聊天消息数目。
     */
    public static int getChatMessageCount(String groupID)
    {
        // This count is the valid range for the index passed to getGroupChatMessage, from 0 to the
        // count minus 1.
        return RecentGroupsManager.getChatMessageCount(groupID);
    }

    /**
     * \brief 获取指定群组的指定索引中的聊天消息
     * @param [in] groupID 要获取聊天消息的群组标识。
     * @param [in] index 要获取聊天消息的索引。
     * @return 对应的群组聊天消息。
     */
    public static IMGroupChatMessage getGroupChatMessage(String groupID, int index)
    {
        // The groupID uses the same string form as IMGroupChatMessage.getGroupID().
        return RecentGroupsManager.getGroupChatMessage(groupID, index);
    }

    /**
     * \brief 获取最近群组标识列表
     * @param 无
     * @return 返回最近群组标识列表。
     */
    public static ArrayList<String> getGroupsList()
    {
        // Each entry is a groupID accepted by the per-group methods in this class.
        return RecentGroupsManager.getGroupsList();
    }

    /**
     * \brief 获取最近一次操作的错误信息
     * @param 无
     * @return 最新的错误信息
     */
    public static String getLastError()
    {
        // Holds the reason for the most recent failed call made through this class.
        return RecentGroupsManager.getLastError();
    }

    /**
     * \brief 获取未读聊天消息总数
     * @param 无
     * @return 获取到未读聊天消息的总数
     */
    public static long getUnreadChatMessageCount()
    {
        // Returns a long, while the per-group count from getChatMessageCount is an int.
        return RecentGroupsManager.getUnreadChatMessageCount();
    }

    /**
     * \brief 删除该群组以及它相关的数据
     * @param [in] groupID 要删除的群组标识
     * @return 返回true表示删除指定的群组
     *            返回false表示删除失败。
     */
    public static boolean removeGroup(String groupID)
    {
        // Removes the group together with its related data, not only the entry in the list.
        return RecentGroupsManager.removeGroup(groupID);
    }

    /**
     * \brief 设置获取最近群组数据变更的监听者
     *
     * 设置后，当最近群组数据变更时会回调 @ref IMSDK.OnDataChangedListener。
     * @param [in] listener 最近群组监听代理。
     * @return 无。
     */
    public static void setOnDataChangedListener(IMSDK.OnDataChangedListener listener){
        // This listener is called whenever recent group data changes.
        RecentGroupsManager.setOnDataChangedListener(listener);
    }

}

/**
 * \}
 */
