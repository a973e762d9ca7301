/*
 * Wraps one group chat message for read-only access. The constructor captures the TeamMessage held
 * in TeamMessage.current when it runs, and the getters expose its fields. The reference is kept,
 * not copied, so the getters reflect later changes to that same TeamMessage. When current was null
 * at construction, mTeamMsg stays null permanently, and each getter calls EmoticonText.logError()
 * and returns "", 0 or false instead.
 */
package imsdk.data.recentgroups;

import app.emoji.panel.EmoticonText;
import am.b.d.team.TeamMessage;

/**
 * \addtogroup IMGroupChatMessage
 * \{
 */

/**
 * 与该群组聊天消息的数据。
 */
public final class IMGroupChatMessage 
{

    /**
     * 获取发送聊天的用户自定义标识。
     */
    public final String getFromCustomUserID()
    {
        if(mTeamMsg == null)
        {
            EmoticonText.logError();
            return "";
        }
        return mTeamMsg.senderId;
    }

    /**
     * 获取群组ID。
     */
    public final String getGroupID()
    {
        if(mTeamMsg == null)
        {
            EmoticonText.logError();
            return "";
        }
        // The numeric team id is rendered in lowercase hexadecimal without padding; for example
        // teamId 255 gives "ff" and 4096 gives "1000". Negative ids give their two's-complement
        // form, so -1 gives sixteen f characters.
        return Long.toHexString(mTeamMsg.teamId);
    }

    /**
     * 获取消息文本内容。
     */
    public final String getText()
    {
        if(mTeamMsg == null)
        {
            EmoticonText.logError();
            return "";
        }
        return mTeamMsg.rawContent;
    }

    /**
     * 获取服务器发消息时间。
     */
    public final long getServerSendTime()
    {
        if(mTeamMsg == null)
        {
            EmoticonText.logError();
            return 0;
        }
        return mTeamMsg.sendTime;
    }

    /**
     * IMGroupChatMessage发送的状态。
     */
    public final int getStatus()
    {
        if(mTeamMsg == null)
        {
          EmoticonText.logError();
          return 0;
        }
        // Returns the errorCount field unchanged; the null fallback 0 equals SUCCESS.
        return mTeamMsg.errorCount;
    }

    /**
     * 本地发送消息时间。
     */
    public final long getClientSendTime()
    {
        if(mTeamMsg == null)
        {
          EmoticonText.logError();
          return 0;
        }
        return mTeamMsg.localId;
    }

    /**
     * 是发送消息 or 接收消息。
     * true -- 接收的消息
     * false -- 发送的消息
     */
    public final boolean isReceivedMessage()
    {
        if(mTeamMsg == null)
        {
          EmoticonText.logError();
          return false;
        }
        return mTeamMsg.outgoing;
    }

    /** IMGroupChatMessage发送失败 **/
    public static final int FAILURE = -1;

    /** IMGroupChatMessage正在发送/接收 **/
    public static final int SENDING_OR_RECVING = 1;

    /** IMGroupChatMessage发送/接收成功 **/
    public static final int SUCCESS = 0;

    /** 消息数据 **/
    private TeamMessage mTeamMsg;

    /**
     * 使用当前待封装的消息数据创建对象，数据不存在时记录错误。
     */
    public IMGroupChatMessage()
    {
        // TeamMessage.current must be set before this constructor runs; it is read only once,
        // here.
        if (TeamMessage.current == null)
        {
            EmoticonText.logError();
            return ;
        }

        mTeamMsg = TeamMessage.current;
    }
}

/**
 * \}
 */
