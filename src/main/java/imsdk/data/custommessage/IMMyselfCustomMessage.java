/*
 * Sends custom string messages to one user and delivers received ones to a single static listener.
 * Receiving is wired once in a static initializer: it observes the NotificationCenter topic
 * IMReceiveCustomMessage, filters each posted object, and passes content, sender id and send time
 * to sReceiveCustomMessageListener if one is set. Sending validates the receiver and text, and it
 * allows at most one accepted send per second, tracked through a static timestamp. It then stores
 * the message and its entry in the receiver's custom history and starts a FileMessageSender, whose
 * callbacks update the history and report through the inherited commonActionSuccess and
 * commonActionFailure helpers. All of this state is static, so the throttle and the listener are
 * shared by every caller.
 */
package imsdk.data.custommessage;

import app.storage.NotificationCenter;
import app.im.bridge.ImClient;
import app.im.bridge.ImSessionManager;
import app.im.bridge.RecordSendHandler;
import app.message.user.UserMessage;
import app.message.user.UserMessageManager;
import am.b.d.usermsg.MessageHistoryManager;
import am.b.d.usermsg.UserCustomMessageHistory;
import app.download.BaseAction;
import app.filecache.FileMessageSender;
import app.emoji.panel.EmoticonText;

import imsdk.data.IMMyself;

import java.util.Observable;
import java.util.Observer;

/**
 * 自定义消息类
 */
public final class IMMyselfCustomMessage extends ImClient {
    /**
     * sendCustomMessage 发送频率控制
     */
    private static long sLastSendCustomMessageTime;

    /**
     * 接收自定义消息的监听器
     */
    static OnReceiveCustomMessageListener sReceiveCustomMessageListener;

    static {

        // The observer is registered when the class is first initialized, so nothing reaches the
        // listener until some member of this class has been used.
        NotificationCenter.getInstance().addObserver(
                "IMReceiveCustomMessage", 
                new Observer() {

                    @Override
                    public void update(Observable observable, Object object) {

                        // Every check below drops the message without invoking the listener. Only
                        // Custom-type messages whose receiver uid equals the current session user
                        // id get through.
                        if (!(object instanceof UserMessage)) {
                            EmoticonText.logError();
                            return;
                        }

                        UserMessage userMessage = (UserMessage) object;

                        if (!userMessage.outgoing) {
                            EmoticonText.logError();
                            return;
                        }

                        if (userMessage.type != UserMessage.MessageType.Custom) {
                            EmoticonText.logError();
                            return;
                        }

                        // Unlike the other checks, a session that is not logged in drops the
                        // message without logging an error.
                        if (IMMyselfCustomMessage.getLoginStatus() != IMMyself.LoginStatus.Logined) {
                            return;
                        }

                        if (ImSessionManager.getInstance().getUserId() == 0) {
                            EmoticonText.logError();
                            return;
                        }

                        if (userMessage.getPeerUid() == 0) {
                            EmoticonText.logError();
                            return;
                        }

                        // A nonzero receiver uid that differs from the session user id is rejected. For
                        // example, receiver 42 with session id 42 passes, while receiver 42 with
                        // session id 7 is dropped.
                        if (userMessage.getPeerUid() != ImSessionManager
                                .getInstance().getUserId()) {
                            EmoticonText.logError();
                            return;
                        }

                        // With no listener set, a message that passes every check is simply
                        // discarded.
                        if (sReceiveCustomMessageListener != null) {

                            sReceiveCustomMessageListener.onReceiveCustomMessage(
                                    userMessage.rawContent, 
                                    userMessage.senderId, 
                                    userMessage.sendTime);
                            
                        }
                    }
                });
    }

    /**
     * 发送自定义消息
     * 
     * @param receiverId 消息接受者的user id
     * @param customMessage 自定义消息
     * @return 发送消息的时间戳
     */
    public static long send(String customMessage, String receiverId) {
        // Convenience overload with extraValue 0 and no listener, so the caller gets only the
        // timestamp back.
        return send(customMessage, receiverId, 0, null);
    }

    /**
     * 发送自定义消息
     * 
     * @param receiverId 消息接受者的user id
     * @param customMessage 自定义消息
     * @param extraValue 外部透传参数
     * @param listener 请求失败后的回调
     * @return 发送消息的时间戳
     */
    public static long send(String customMessage, String receiverId, long extraValue, IMMyself.OnActionListener listener) {

        // Seconds since the epoch; the same value is returned on every path, including failures,
        // and is passed to the success and failure helpers.
        long timeStamp = System.currentTimeMillis() / 1000;  // 发送消息的时间戳

        // 合法性检查. 
        if (!RecordSendHandler.checkUserId(receiverId)) {
            // Validation failures return before the throttle is touched, so a rejected message
            // does not delay the next send.
            commonActionFailure(listener, "sendCustomMessage", timeStamp);
            return timeStamp;
        }

        if (!RecordSendHandler.checkText(customMessage)) {
            commonActionFailure(listener, "sendCustomMessage", timeStamp);
            return timeStamp;
        }

        // 判断发送频率
        if (sLastSendCustomMessageTime != 0) {
            if (System.currentTimeMillis()
                    - sLastSendCustomMessageTime < 1000) {
                commonActionFailure(listener, "sendCustomMessage", timeStamp, "发送频率太快");
                return timeStamp;
            }
        }
        // The stamp is taken before sending, so a send that later fails still blocks another send
        // for one second.
        sLastSendCustomMessageTime = System.currentTimeMillis();

        // Sent like a text message, kept in the custom history of the receiver.
        final UserMessage message = UserMessageManager.getInstance().getMessageByPeer(receiverId, timeStamp);
        message.peerId = receiverId;
        message.rawContent = customMessage;
        message.type = UserMessage.MessageType.Custom;
        // The message is saved, then its local id is added to the history and the history saved,
        // so both are stored before the sender starts.
        message.saveFile();

        final UserCustomMessageHistory history = MessageHistoryManager.getInstance().getCustomHistory(receiverId);
        history.addLocal(message.localId);
        history.saveFile();

        FileMessageSender sender = new FileMessageSender();
        sender.doneEndListener = new BaseAction.ActionDoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                // Only on success is the history told the message was sent and saved again; on
                // error the history keeps the local entry added above.
                history.onMessageSent(message);
                history.saveFile();
                commonActionSuccess(listener, "sendCustomMessage", timeStamp);
            }
        };
        sender.errorListener = new BaseAction.ActionErrorListener() {
            @Override
            public void onError(String error) {
                commonActionFailure(listener, "sendCustomMessage", timeStamp, error);
            }
        };
        sender.message = message;
        sender.startTime = timeStamp;
        sender.begin();
        // Returns at once; the outcome arrives later through the helpers and listener.
        return timeStamp;
    }

    /**
     * 设置接收自定义消息的监听器
     * 
     * @param listener 监听器，参见{@link IMMyselfCustomMessage.OnReceiveCustomMessageListener}
     */
    public static void setOnReceiveCustomMessageListener(
            OnReceiveCustomMessageListener listener) {

        // Replaces any previous listener; passing null stops delivery.
        sReceiveCustomMessageListener = listener;
    }

    /**
     * <pre>
     * 接收自定义消息的监听器
     * 需要调用{@link #setOnReceiveCustomMessageListener(OnReceiveCustomMessageListener)} 设置才能正常回调
     * </pre>
     */
    public interface OnReceiveCustomMessageListener {
        
        /**
         * 收到自定义消息
         * 
         * @param message 自定义消息
         * @param senderId 消息发送者的user id
         * @param timestamp 发送消息的时间戳
         */
        void onReceiveCustomMessage(String message, String senderId, long timestamp);
    }
    
}
