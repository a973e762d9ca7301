/*
 * Wraps one user chat message for read-only access. The constructor captures whatever
 * UserMessage.pendingInstance holds at that moment, and each getter reads one field of that
 * captured object. The field holds a reference, not a copy, so later changes to the same
 * UserMessage show through the getters. If pendingInstance was null at construction, mUserMsg
 * stays null for the object's whole life. Every getter then calls EmoticonText.logError() and
 * returns a fallback: an empty string, 0 or false.
 */
package imsdk.data.recentcontacts;

import app.emoji.panel.EmoticonText;
import app.message.user.UserMessage;

/**
 * \addtogroup IMUserChatMessage
 * \{
 */

/**
 * 发送或者接收消息的数据结构。
 */
public final class IMUserChatMessage 
{
    /**
     * 获取接收聊天用户自定义标识。
     */
    public final String getToCustomUserID()
    {
        // This null guard is the same in every getter, and it fires on each call, not once.
        if(mUserMsg == null)
        {
            EmoticonText.logError();
            return "";
        }
        return mUserMsg.peerId;
    }

    /**
     * 获取发送聊天的用户自定义标识。
     */
    public final String getFromCustomUserID()
    {
        if(mUserMsg == null)
        {
            EmoticonText.logError();
            return "";
        }
        return mUserMsg.senderId;
    }

    /**
     * 获取消息文本内容。
     */
    public final String getText()
    {
        if(mUserMsg == null)
        {
            EmoticonText.logError();
            return "";
        }
        return mUserMsg.rawContent;
    }

    /**
     * 获取服务器发消息时间。
     */
    public final long getServerSendTime()
    {
        if(mUserMsg == null)
        {
            EmoticonText.logError();
            return 0;
        }
        return mUserMsg.sendTime;
    }

    /**
     * IMUserChatMessage发送的状态。
     */
    public final int getState()
    {
        if(mUserMsg == null)
        {
            EmoticonText.logError();
            // The fallback 0 is the same value as SUCCESS.
            return 0;
        }
        return mUserMsg.state;
    }

    /**
     * 本地发送消息时间。
     */
    public final long getClientSendTime()
    {
        if(mUserMsg == null)
        {
            EmoticonText.logError();
            return 0;
        }
        return mUserMsg.localId;
    }

    /**
     * 是发送消息 or 接收消息。
     * true -- 接收的消息
     * false -- 发送的消息
     */
    public final boolean isReceivedMessage()
    {
        if(mUserMsg == null)
        {
            EmoticonText.logError();
            return false;
        }
        return mUserMsg.outgoing;
    }

    /** IMUserChatMessage发送失败 **/
    public static final int FAILURE = -1;

    /** IMUserChatMessage正在发送/接收 **/
    public static final int SENDING_OR_RECVING = 1;

    /** IMUserChatMessage发送/接收成功 **/
    public static final int SUCCESS = 0;

    /** 消息数据 **/
    private UserMessage mUserMsg;

    /**
     * 使用当前待封装的消息数据创建对象，数据不存在时记录错误。
     */
    public IMUserChatMessage()
    {
        // pendingInstance is read only here, so the caller must set it before constructing; a
        // later change to it does not reach an existing object.
        if (UserMessage.pendingInstance == null)
        {
            EmoticonText.logError();
            return ;
        }

        mUserMsg = UserMessage.pendingInstance;
    }
}

/**
 * \}
 */
