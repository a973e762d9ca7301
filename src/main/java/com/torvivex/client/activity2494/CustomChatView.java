package com.torvivex.client.activity2494;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

import app.message.user.UserMessage;
import imsdk.data.IMMyself;
import imsdk.data.recentcontacts.IMMyselfRecentContacts;
import imsdk.views.IMBaseChatView;

/**
 * The app's smallest custom chat screen: a one-to-one chat whose history comes from the recent
 * contacts and whose texts go out through IMMyself.sendText.
 */
public final class CustomChatView extends IMBaseChatView {

    public CustomChatView(Activity activity, String peer) {
        super(activity, new Conversation(peer));
    }

    @Override
    public ArrayList<Object> getHistoryMessage(String peer) {
        ArrayList<Object> history = new ArrayList<Object>();
        for (int i = IMMyselfRecentContacts.getChatMessageCount(peer) - 1; i >= 0; i--) {
            history.add(IMMyselfRecentContacts.getUserChatMessage(peer, i));
        }
        return history;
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
        return false;
    }

    @Override
    protected void sendPhotoMessage(Object photo, long time) {
    }

    @Override
    protected void sendBigEmotion() {
    }

    @Override
    protected void sendAudioMessage(Object audio, long time) {
    }

    @Override
    protected void setOnReceiveListener() {
    }

    @Override
    protected void onVideoCallClick(View v) {
    }

    @Override
    protected void onChoiceVideoBtnClick(View v) {
    }

    @Override
    protected void resendMessage(View v) {
    }

    @Override
    protected void onHeadPhotoClick(View v) {
    }

    @Override
    protected void right_TitleBarBtnClick(View v) {
    }
}
