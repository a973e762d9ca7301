/*
 * Tests the group chat screen against the stub server; each test logs in, makes a group whose
 * member is a peer client, and watches the list as the peer and the view send. Result merges both
 * SDK listener interfaces into one volatile string that await polls, so asynchronous calls read as
 * straight-line steps. shows and sentAndTwoReceived also serve ChatViewTest for finding rows.
 */
package imsdk.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import am.b.d.team.TeamMessage;
import app.emoticon.ResourceLookup;
import app.message.base.BaseMessage;
import app.storage.CodecUtils;
import app.storage.NotificationCenter;
import im.team.history.HistoryManager;
import imsdk.TestSupport;
import imsdk.WirePeer;
import imsdk.data.IMMyself;
import imsdk.data.group.IMMyselfGroup;
import sdkcore.im.protocol.CommandId;
import stub.chat.StubChatServer;

/** Job 23: the group chat screen, made in code or from XML, shows the group's history and sends a text (the library is "gcv_a1"). */
@RunWith(RobolectricTestRunner.class)
public class GroupChatViewTest {

    /** The outcome of one call. */
    static final class Result implements IMMyself.OnActionListener, IMMyself.OnActionResultListener {
        /**
         * It stays null until an outcome arrives; volatile so a value set on a callback thread is
         * seen by the polling test thread.
         */
        volatile String text;
        public void onSuccess() { text = "ok"; }
        /**
         * A value is stored as its string form, which is how createGroup's group id comes back.
         */
        public void onSuccess(Object value) { text = String.valueOf(value); }
        public void onFailure(String error) { text = "failed " + error; }
    }

    static String await(Result r) {
        // Waits up to 15 for any outcome, then returns it whatever it is.
        TestSupport.await(() -> r.text != null, 15);
        return r.text;
    }

    /** A new group of the logged-in user with the given member added. */
    static String groupWith(String name, String member) {
        Result created = new Result();
        // The creation's success value is the new group id; adding the member must answer "ok".
        IMMyselfGroup.createGroup(name, created);
        String groupId = await(created);
        Result added = new Result();
        IMMyselfGroup.addMemeber(groupId, member, added);
        assertEquals("ok", await(added));
        return groupId;
    }

    /** Lays the screen out at a phone's size and tells whether a row shows the text in the view of that id. */
    static boolean shows(Activity activity, ListView list, String idName, String text) {
        // The same 480 by 800 layout as ChatViewTest.layout, so the list binds rows before they
        // are read.
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        int id = ResourceLookup.getResourceId(activity, "id", idName);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            // A match needs the view both shown and holding equal text, so a row showing the other
            // side's layout does not count.
            if (view.isShown() && text.equals(view.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void showsHistoryAndSendsTextAndTellsAFailure() throws Exception {
        StubChatServer server = TestSupport.startServer();
        // The login counts as done once the group module reports it is initialized.
        TestSupport.login("gcv_a1", IMMyselfGroup::isInitialized);
        try (WirePeer b = WirePeer.login(server.tcpPort(), "gcv_b1", "secret2")) {
            String groupId = groupWith("view", "gcv_b1");
            Result sent = new Result();
            IMMyselfGroup.sendText(groupId, "mine before", sent);
            assertEquals("ok", await(sent));
            // The peer addresses the group by number, parsed from the hex group id string.
            b.call(CommandId.IM_CMD_IM_SEND_TEAM_MSG, "msgtype", 0, "toteamid", CodecUtils.parseHexLong(groupId), "msgcontent", "hi from b");

            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            IMGroupChatView view = new IMGroupChatView(activity, groupId);
            activity.setContentView(view);
            ListView list = view.findViewById(ResourceLookup.getResourceId(activity, "id", "imchatview_listview"));
            TestSupport.await(() -> shows(activity, list, "chatting_item_left_content", "hi from b")
                    && shows(activity, list, "chatting_item_right_content", "mine before"), 15);

            Thread.sleep(1100); // local ids are in seconds: one send a second
            ((EditText) view.findViewById(ResourceLookup.getResourceId(activity, "id", "imchatview_edittext"))).setText("from the view");
            view.findViewById(ResourceLookup.getResourceId(activity, "id", "imchatview_sendoraudioswtich")).performClick();
            TestSupport.await(() -> shows(activity, list, "chatting_item_right_content", "from the view"), 15);
            JSONObject push;
            // Earlier pushes, such as "mine before", are skipped until the view's own text
            // arrives.
            do push = b.nextPush(CommandId.IM_PUSH_CMD_IM_TEAM_MSG, 5); while (!push.getString("msgcontent").equals("from the view"));
            // Three rows: "mine before", "hi from b" and "from the view".
            assertEquals(3, list.getAdapter().getCount());
            assertFalse(activity.isFinishing());

            // the XML form: the group is given afterwards
            Activity second = Robolectric.buildActivity(Activity.class).setup().get();
            // With the XML constructor there is no group until setCustomUserID, which is called
            // after attach; the list then loads the history and shows the earlier sent text.
            IMGroupChatView fromXml = new IMGroupChatView(second, (AttributeSet) null);
            second.setContentView(fromXml);
            fromXml.setCustomUserID(groupId);
            ListView secondList = fromXml.findViewById(ResourceLookup.getResourceId(second, "id", "imchatview_listview"));
            TestSupport.await(() -> shows(second, secondList, "chatting_item_right_content", "from the view"), 15);

            // a send that fails is told to the user
            Result deleted = new Result();
            // After the group is deleted, a send from the still-open view must fail and be shown
            // to the user as a toast.
            IMMyselfGroup.deleteGroup(groupId, deleted);
            assertEquals("ok", await(deleted));
            // The same one-second gap as before, keeping this send's local id apart from the last
            // one.
            Thread.sleep(1100);
            ((EditText) view.findViewById(ResourceLookup.getResourceId(activity, "id", "imchatview_edittext"))).setText("too late");
            view.findViewById(ResourceLookup.getResourceId(activity, "id", "imchatview_sendoraudioswtich")).performClick();
            TestSupport.await(() -> "It is not a group in my list.".equals(ShadowToast.getTextOfLatestToast()), 15);
        }
        server.stop();
    }

    /** Positions of the newest message I sent and of the first two I received. */
    static int[] sentAndTwoReceived(BaseAdapter adapter) {
        // -1 marks a slot not yet found.
        int[] rows = {-1, -1, -1};
        for (int i = 0; i < adapter.getCount(); i++) {
            if (!((BaseMessage) adapter.getItem(i)).outgoing) { // outgoing marks a message received
                rows[0] = i;
            } else {
                // The first received message fills rows[1], and each later one overwrites rows[2];
                // for flags true, true, false the result is {2, 0, 1}.
                rows[rows[1] < 0 ? 1 : 2] = i;
            }
        }
        return rows;
    }

    /** Rows reused while scrolling: an update of a message leaves the row it left alone, and a voice row taken over from the playing one animates when tapped. */
    @Test
    public void reusedRowsKeepTheirMessageAndVoiceAnimation() throws Exception {
        StubChatServer server = TestSupport.startServer();
        TestSupport.login("gcv_a2", IMMyselfGroup::isInitialized);
        try (WirePeer b = WirePeer.login(server.tcpPort(), "gcv_b2", "secret2")) {
            String groupId = groupWith("voices", "gcv_b2");
            for (String voice : new String[] {"#!AMR\n one", "#!AMR\n two"}) {
                b.call(CommandId.IM_CMD_IM_SEND_TEAM_MSG, "msgtype", 2, "toteamid", CodecUtils.parseHexLong(groupId), "msgcontent", new JSONObject()
                        .put("fileID", TestSupport.upload(server, voice.getBytes(StandardCharsets.US_ASCII))).put("durationInMilliSeconds", 1500).put("format", "AMR_NB").toString());
            }
            Result sent = new Result();
            IMMyselfGroup.sendText(groupId, "mine", sent);
            assertEquals("ok", await(sent));
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            IMGroupChatView view = new IMGroupChatView(activity, groupId);
            activity.setContentView(view);
            ListView list = view.findViewById(ResourceLookup.getResourceId(activity, "id", "imchatview_listview"));
            BaseAdapter adapter = (BaseAdapter) list.getAdapter();
            // The view loads the two voices and the sent text asynchronously, so the test waits
            // until the adapter holds all three.
            TestSupport.await(() -> adapter.getCount() == 3, 15);
            int[] rows = sentAndTwoReceived(adapter);

            View row = adapter.getView(rows[0], null, list);
            adapter.getView(rows[1], row, list);
            // The update posted under the sent message's key must leave the row, now bound to a
            // voice, on its left-side layout.
            NotificationCenter.getInstance().postNotificationName(((TeamMessage) adapter.getItem(rows[0])).getKey());
            assertEquals(View.VISIBLE, row.findViewById(ResourceLookup.getResourceId(activity, "id", "chatting_item_left")).getVisibility());
            row.findViewById(ResourceLookup.getResourceId(activity, "id", "left_content_p")).performClick();
            // The row passes to the second voice while the first is playing; its tap must run the
            // voice animation.
            adapter.getView(rows[2], row, list);
            row.findViewById(ResourceLookup.getResourceId(activity, "id", "left_content_p")).performClick();
            assertTrue(((AnimationDrawable) row.findViewById(ResourceLookup.getResourceId(activity, "id", "chatting_item_left_audio")).getBackground()).isRunning());
        }
        server.stop();
    }

    @Test
    public void onlyAnAttachedViewFollowsNewMessages() throws Exception {
        StubChatServer server = TestSupport.startServer();
        TestSupport.login("gcv_a3", IMMyselfGroup::isInitialized);
        try (WirePeer b = WirePeer.login(server.tcpPort(), "gcv_b3", "secret2")) {
            String groupId = groupWith("view", "gcv_b3");

            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            IMGroupChatView view = new IMGroupChatView(activity, groupId);
            activity.setContentView(view);
            ListView list = view.findViewById(ResourceLookup.getResourceId(activity, "id", "imchatview_listview"));
            int[] changes = new int[1];
            list.getAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override public void onChanged() { changes[0]++; }
            });
            // closed, the screen is no longer refreshed; opened again, it is refreshed as texts arrive
            activity.setContentView(new View(activity));
            // The team number the peer sends to, parsed from the hex group id.
            long team = CodecUtils.parseHexLong(groupId);
            b.call(CommandId.IM_CMD_IM_SEND_TEAM_MSG, "msgtype", 0, "toteamid", team, "msgcontent", "while closed");
            // A stored history key shows the text arrived while the view was detached, so the zero
            // change count that follows is meaningful.
            TestSupport.await(() -> HistoryManager.getInstance().getChatHistory(team).msgKeys.size() == 1, 15);
            assertEquals(0, changes[0]);
            activity.setContentView(view);
            // Reattached, the view must refresh as soon as this text arrives.
            b.call(CommandId.IM_CMD_IM_SEND_TEAM_MSG, "msgtype", 0, "toteamid", team, "msgcontent", "open again");
            TestSupport.await(() -> changes[0] > 0, 15);
            assertTrue(shows(activity, list, "chatting_item_left_content", "open again"));
        }
        server.stop();
    }
}
