package app.im.bridge;

import app.download.BaseAction;
import app.message.user.UserMessage;
import am.b.d.usermsg.RecentContactManager;
import am.b.d.usermsg.UserChatMessageHistory;
import app.storage.NotificationCenter;

import imsdk.data.IMMyself;

/**
 * When a text send ends, it adds the message to the conversation and saves it before telling the
 * listeners. A peer whose uid was unknown before the send joins the recent contacts here.
 */
final class SendTextSuccessCallback implements BaseAction.ActionDoneEndListener {
    private final UserChatMessageHistory conversation;
    private final UserMessage message;
    private final IMMyself.OnActionListener listener;
    private final long timestamp;

    SendTextSuccessCallback(UserChatMessageHistory conversation, UserMessage message, IMMyself.OnActionListener listener, long timestamp) {
        this.conversation = conversation;
        this.message = message;
        this.listener = listener;
        this.timestamp = timestamp;
    }

    @Override
    public final void onActionDoneEnd() {
        // Added only after the send completes; the pending copy was linked earlier by its local
        // id.
        conversation.onMessageSent(message);
        conversation.saveFile();
        if (RecentContactManager.getInstance().addPathFirst(message.peerId)) {
            RecentContactManager.getInstance().saveFile();
            NotificationCenter.getInstance().postNotificationName("IMMyRecentContactsDataChanged");
        }

        ImClient.commonActionSuccess(listener, "sendText", timestamp);
    }
}
