package com.torvivex.client.activity2494;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.torvivex.client.view.FeedBackView;
import com.torvivex.client.xunfei.XunFeiSpeeker;

import imsdk.data.IMMyself;
import imsdk.views.IMBaseChatView;
import imsdk.views.IMChatView;
import imsdk.views.IMGroupChatView;

/**
 * The start: the host app's part. It points the library at the servers it is given (extras
 * "server" host:port and "files" http://host:port), initialises it with "appKey" and "user", logs
 * in with "password", and shows the chat with "peer"; the extra "screen" shows instead "group" (the
 * group chat of the group id in "peer"), "custom" (the app's custom chat), "feedback", or "speech"
 * (an edit text with the speech popup).
 */
public class LauncherActivity extends Activity {
    private IMChatView chatView;
    private IMGroupChatView groupChatView;
    private IMBaseChatView customChatView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.hasExtra("server")) {
            // Both server settings are set before init and login run. Without the extras the
            // properties are left as they are.
            System.setProperty("imsdk.server", intent.getStringExtra("server"));
        }
        if (intent.hasExtra("files")) {
            System.setProperty("imsdk.files", intent.getStringExtra("files"));
        }
        IMMyself.init(this, intent.getStringExtra("appKey"), intent.getStringExtra("user"));
        IMMyself.setPassword(intent.getStringExtra("password"));

        final String peer = intent.getStringExtra("peer");
        // A missing extra becomes the string "null", which matches no screen and so shows the
        // one-to-one chat.
        String screen = String.valueOf(intent.getStringExtra("screen"));
        if (screen.equals("feedback")) {
            new FeedBackView(this);
        } else if (screen.equals("speech")) {
            final EditText edit = new EditText(this);
            setContentView(edit);
            final XunFeiSpeeker speeker = new XunFeiSpeeker(this, edit);
            speeker.initSpeeker(this);
            // Opening is posted to the edit text's queue, so the popup shows only after the view
            // is attached to the activity's window.
            edit.post(new Runnable() {
                @Override
                public void run() {
                    speeker.openSpeekerDialog(edit);
                }
            });
        } else {
            // The chat screens read the signed-in user's history, so they are shown once the
            // login has ended.
            final boolean group = screen.equals("group");
            final boolean custom = screen.equals("custom");
            // A failed login shows the same chat, so the screen still opens without a connection.
            IMMyself.login(false, 0, new IMMyself.OnActionListener() {
                @Override
                public void onSuccess() {
                    showChat(group, custom, peer);
                }

                @Override
                public void onFailure(String error) {
                    showChat(group, custom, peer);
                }
            });
        }
    }

    /**
     * Shows exactly one chat view; group takes precedence over custom.
     */
    private void showChat(boolean group, boolean custom, String peer) {
        // The login listener stays registered, and each automatic re-login calls it again.
        if (chatView != null || groupChatView != null || customChatView != null) {
            return;
        }
        if (group) {
            setContentView(groupChatView = new IMGroupChatView(this, peer));
        } else if (custom) {
            setContentView(customChatView = new CustomChatView(this, peer));
        } else {
            setContentView(chatView = new IMChatView(this, peer));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only one of the three is ever set, so the result goes to the chat that is shown. Before
        // the login ends, none receives it.
        if (chatView != null) {
            chatView.onActivityResult(requestCode, resultCode, data);
        } else if (groupChatView != null) {
            groupChatView.onActivityResult(requestCode, resultCode, data);
        } else if (customChatView != null) {
            customChatView.onActivityResult(requestCode, resultCode, data);
        }
    }
}
