/*
 * Finishes a photo send: the message is marked sent in its conversation history, which is saved
 * before the caller's listener and the catch-all listener hear of success.
 */
package app.im.bridge;

import app.download.BaseAction;
import app.message.user.UserMessage;
import am.b.d.usermsg.UserChatMessageHistory;

import imsdk.data.IMMyself;

final class SendBitmapSuccessCallback implements BaseAction.ActionDoneEndListener {
    private final UserChatMessageHistory conversation;
    private final UserMessage message;
    private final IMMyself.OnActionProgressListener listener;
    private final long timestamp;

    SendBitmapSuccessCallback(UserChatMessageHistory conversation, UserMessage message, IMMyself.OnActionProgressListener listener, long timestamp) {
        this.conversation = conversation;
        this.message = message;
        this.listener = listener;
        this.timestamp = timestamp;
    }

    @Override
    public final void onActionDoneEnd() {
        conversation.onMessageSent(message);
        conversation.saveFile();

        // Both listeners are called directly rather than through commonActionSuccess, so there is
        // no main-thread check, and unlike text sends the recent contacts are not touched here.
        if (listener != null)
            listener.onSuccess();
        if (ImClient.sListener != null)
            ImClient.sListener.onActionSuccess("SendBitmap", timestamp);
    }
}
