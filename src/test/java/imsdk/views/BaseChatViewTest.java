package imsdk.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.emoticon.ResourceLookup;
import app.im.bridge.ImSessionManager;
import app.message.user.UserMessage;
import imsdk.TestSupport;
import imsdk.WirePeer;
import imsdk.data.IMMyself;
import imsdk.data.recentcontacts.IMMyselfRecentContacts;
import sdkcore.im.protocol.CommandId;
import stub.chat.StubChatServer;

/** Job 24: the smallest custom chat view shows its history and sends a text through its hook (the library is "bcv_a1"). */
@RunWith(RobolectricTestRunner.class)
public class BaseChatViewTest {

    /** A one-to-one chat: history from the recent contacts, texts sent with IMMyself.sendText. */
    static final class PeerChatView extends IMBaseChatView {
        PeerChatView(Activity activity, String peer) {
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
                public void onSuccess() { message.state = 0; gifAdapter.notifyDataSetChanged(); }
                public void onFailure(String error) { message.state = -1; gifAdapter.notifyDataSetChanged(); }
            });
        }

        @Override protected boolean isMultiChat() { return false; }
        @Override protected void sendPhotoMessage(Object photo, long time) { }
        @Override protected void sendBigEmotion() { }
        @Override protected void sendAudioMessage(Object audio, long time) { }
        @Override protected void setOnReceiveListener() { }
        @Override protected void onVideoCallClick(View v) { }
        @Override protected void onChoiceVideoBtnClick(View v) { }
        @Override protected void resendMessage(View v) { }
        @Override protected void onHeadPhotoClick(View v) { }
        @Override protected void right_TitleBarBtnClick(View v) { }
    }

    @Test
    public void showsHistoryAndSendsTextThroughItsHook() throws Exception {
        StubChatServer server = TestSupport.startServer();
        IMMyself.init(RuntimeEnvironment.getApplication(), TestSupport.APP_KEY, "bcv_a1");
        IMMyself.setPassword("secret1");
        IMMyself.login(false, 0, null);
        TestSupport.await(() -> ImSessionManager.getInstance().getUserId() != 0, 15);
        try (WirePeer b = WirePeer.login(server.tcpPort(), "bcv_b1", "secret2")) {
            b.call(CommandId.IM_CMD_IM_SEND_USER_MSG, "msgtype", 0, "touid", ImSessionManager.getInstance().getUserId(), "msgcontent", "hi from b");
            TestSupport.await(() -> IMMyselfRecentContacts.getChatMessageCount("bcv_b1") == 1, 15);

            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            PeerChatView view = new PeerChatView(activity, "bcv_b1");
            activity.setContentView(view);
            ListView list = view.findViewById(ResourceLookup.getResourceId(activity, "id", "chat_listview"));
            TestSupport.await(() -> GroupChatViewTest.shows(activity, list, "chatting_item_left_content", "hi from b"), 15);

            ((EditText) view.findViewById(ResourceLookup.getResourceId(activity, "id", "chat_msg_edit"))).setText("from the base");
            view.findViewById(ResourceLookup.getResourceId(activity, "id", "chat_btn_send")).performClick();
            TestSupport.await(() -> GroupChatViewTest.shows(activity, list, "chatting_item_right_content", "from the base"), 15);
            assertEquals("from the base", b.nextPush(CommandId.IM_PUSH_CMD_IM_USER_MSG, 5).getString("msgcontent"));
            assertEquals(2, list.getAdapter().getCount());
            assertFalse(activity.isFinishing());
        }
        server.stop();
    }
}
