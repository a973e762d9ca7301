package imsdk.data;

/**
 * 服务器发来的系统消息。
 */
public final class IMSystemMessage {
    /** 服务器发送时间 **/
    public long mServerSendTime;

    /** 消息内容 **/
    public String mContent = "";
}
