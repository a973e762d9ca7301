/*
 * Connects IMBaseChatView's hooks to IMMyself and the message tasks: each send marks its
 * UserMessage state 0 when it goes out or -1 when it fails, then refreshes gifAdapter so the row
 * redraws. History comes from MessageHistoryManager keyed by the peer id, reversed so the oldest
 * comes first, and incoming texts are appended from the head of that same history. The video, head
 * photo, title bar and big emotion hooks do nothing.
 */
package com.torvivex.client.activity2494;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

import am.b.d.usermsg.MessageHistoryManager;
import am.b.d.usermsg.UserChatMessageHistory;
import app.download.BaseAction;
import app.filecache.FileMessageSender;
import app.filecache.SingleMessageSendTask;
import app.message.user.UserMessage;
import imsdk.data.IMMyself;
import imsdk.views.IMBaseChatView;

/**
 * The app's smallest custom chat screen: a one-to-one chat that shows the peer's history and the
 * texts the peer sends while it is open; its texts go out through IMMyself.sendText, the photos
 * and voice that the base has uploaded as they are, and a failed text again on its resend icon.
 */
public final class CustomChatView extends IMBaseChatView {

    public CustomChatView(Activity activity, String peer) {
        super(activity, new Conversation(peer));
    }

    /** The peer's messages, newest first. */
    private UserChatMessageHistory history() {
        return MessageHistoryManager.getInstance().getChatHistory(mCustomUserOrGroupID);
    }

    @Override
    public ArrayList<Object> getHistoryMessage(String peer) {
        UserChatMessageHistory history = MessageHistoryManager.getInstance().getChatHistory(peer);
        ArrayList<Object> messages = new ArrayList<Object>();
        // Walks from the last index down to 0: the history holds newest first, so the list given
        // to the base runs oldest to newest; a count of 3 gives indexes 2, 1, 0.
        for (int i = history.getCount() - 1; i >= 0; i--) {
            messages.add(history.getMessage(i));
        }
        return messages;
    }

    @Override
    protected void sendMessage(Object object, long time) {
        final UserMessage message = (UserMessage) object;
        IMMyself.sendText(mCustomUserOrGroupID, message.rawContent, 10, new IMMyself.OnActionListener() {
            @Override
            public void onSuccess() {
                message.state = 0;
                gifAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String error) {
                message.state = -1;
                gifAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected boolean isMultiChat() {
        // false tells the base view this is a one-to-one chat.
        return false;
    }

    @Override
    protected void sendPhotoMessage(Object photo, long time) {
        // The base has uploaded the file and left its id as the content: the message goes out with it.
        final UserMessage message = (UserMessage) photo;
        message.setFileId(message.rawContent);
        SingleMessageSendTask task = new SingleMessageSendTask();
        task.message = message;
        task.doneEndListener = new BaseAction.ActionDoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                message.state = 0;
                gifAdapter.notifyDataSetChanged();
            }
        };
        task.errorListener = new BaseAction.ActionErrorListener() {
            @Override
            public void onError(String error) {
                message.state = -1;
                gifAdapter.notifyDataSetChanged();
            }
        };
        task.begin();
    }

    @Override
    protected void sendBigEmotion() {
    }

    @Override
    protected void sendAudioMessage(Object audio, long time) {
        // Voice goes the same way as a photo: its content is taken as the uploaded file id.
        sendPhotoMessage(audio, time);
    }

    @Override
    protected void setOnReceiveListener() {
        IMMyself.setOnReceiveListener(new IMMyself.OnReceiveTextListener() {
            @Override
            public void onReceiveText(String text, String from, long time) {
                // Texts from other users are ignored. A text from the peer is read back as index
                // 0, the newest entry in the history, so the text must already be stored there
                // when this listener runs.
                if (from.equals(mCustomUserOrGroupID)) {
                    mDataArrays.add(history().getMessage(0));
                    gifAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onReceiveSystemText(String text, long time) {
            }
        });
    }

    @Override
    protected void onVideoCallClick(View v) {
    }

    @Override
    protected void onChoiceVideoBtnClick(View v) {
    }

    @Override
    protected void resendMessage(View v) {
        // The resend icon's tag holds the row's index in mDataArrays, boxed as an Integer.
        final UserMessage message = (UserMessage) mDataArrays.get((Integer) v.getTag());
        FileMessageSender sender = new FileMessageSender();
        sender.message = message;
        sender.doneEndListener = new BaseAction.ActionDoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                // The history records the message as sent and is written to its file before the
                // row redraws.
                history().onMessageSent(message);
                history().saveFile();
                gifAdapter.notifyDataSetChanged();
            }
        };
        sender.errorListener = new BaseAction.ActionErrorListener() {
            @Override
            public void onError(String error) {
                // A failure leaves the history unchanged and only redraws.
                gifAdapter.notifyDataSetChanged();
            }
        };
        sender.begin();
        // Redraws once begin() returns, before either listener may have run.
        gifAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onHeadPhotoClick(View v) {
    }

    @Override
    protected void right_TitleBarBtnClick(View v) {
    }
}
