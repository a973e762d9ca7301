/*
 * Tests the one-to-one chat screen and the emoticon classes it uses, under Robolectric against a
 * stub chat server, with a second wire client acting as the peer. The session tests start the
 * server and log in, then exchange messages through the peer's calls and pushes, and poll the
 * on-screen list with GroupChatViewTest.shows inside TestSupport.await. The emoticon tests reset
 * the static face state of EmoticonManager with installFaces and build panels through pages.
 * Because that state is static, a test that swaps the face set must reinstall the shipped one
 * before it ends.
 */
package imsdk.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.core.AppContext;
import app.emoji.panel.EmoticonPanel;
import app.emoji.panel.EmoticonText;
import app.emoticon.EmoticonManager;
import app.emoticon.PhotoHelper;
import app.emoticon.ResourceLookup;
import app.im.bridge.ImSessionManager;
import app.message.user.UserMessage;
import app.storage.NotificationCenter;
import imsdk.TestSupport;
import imsdk.WirePeer;
import imsdk.data.IMMyself;
import imsdk.data.recentcontacts.IMMyselfRecentContacts;
import sdkcore.im.protocol.CommandId;
import stub.chat.StubChatServer;

/** Job 22: the one-to-one chat screen (the library is "chv_a1") and the emoticon rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatViewTest {

    /**
     * Resolves a view id from its resource name at run time through ResourceLookup, with the
     * resource type fixed to "id".
     */
    static int id(Activity activity, String name) {
        return ResourceLookup.getResourceId(activity, "id", name);
    }

    /** Lays the screen out at a phone's size, so lists and pagers make their rows and pages. */
    static void layout(Activity activity) {
        // Measure must run before layout; EXACTLY specs of 480 by 800 force that window size
        // whatever the content asks for.
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    /** The image spans of a text, in order. */
    static ImageSpan[] spans(CharSequence text) {
        // A plain String is not Spanned and yields an empty array rather than null, so callers can
        // test the length directly.
        return text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), ImageSpan.class) : new ImageSpan[0];
    }

    @Test
    public void showsHistorySendsTextInsertsEmoticonAndShowsReceivedPhoto() throws Exception {
        StubChatServer server = TestSupport.startServer();
        // The login counts as done once the session has a nonzero user id, which the peer then
        // uses as the recipient of its sends.
        TestSupport.login("chv_a1", () -> ImSessionManager.getInstance().getUserId() != 0);
        long me = ImSessionManager.getInstance().getUserId();
        // Try-with-resources closes the peer's connection before the server is stopped.
        try (WirePeer b = WirePeer.login(server.tcpPort(), "chv_b1", "secret2")) {
            b.call(CommandId.IM_CMD_IM_SEND_USER_MSG, "msgtype", 0, "touid", me, "msgcontent", "hi from b");
            // The peer sends before the screen exists, so this text must reach the view as stored
            // history; the wait ensures it is stored before the view is built.
            TestSupport.await(() -> IMMyselfRecentContacts.getChatMessageCount("chv_b1") == 1, 15);

            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            IMChatView view = new IMChatView(activity, "chv_b1");
            activity.setContentView(view);
            ListView list = view.findViewById(id(activity, "imchatview_listview"));
            // shows lays the window out on every poll, so rows bound after a late history load are
            // seen too.
            TestSupport.await(() -> GroupChatViewTest.shows(activity, list, "chatting_item_left_content", "hi from b"), 15);

            EditText edit = view.findViewById(id(activity, "imchatview_edittext"));
            edit.setText("from the view");
            // With text in the edit box this control sends it; the last test clicks it with an
            // empty box to enter voice mode.
            view.findViewById(id(activity, "imchatview_sendoraudioswtich")).performClick();
            TestSupport.await(() -> GroupChatViewTest.shows(activity, list, "chatting_item_right_content", "from the view"), 15);
            // The peer must also get the text as a push, waited for up to 5.
            assertEquals("from the view", b.nextPush(CommandId.IM_PUSH_CMD_IM_USER_MSG, 5).getString("msgcontent"));

            // the face button opens the panel; emo_1 of the first page puts its emoticon into the edit box
            view.findViewById(id(activity, "imchatview_face")).performClick();
            ViewPager pager = view.findViewById(id(activity, "imchatview_facesviewpager"));
            // The pager creates its page children only after a layout pass.
            layout(activity);
            View first = null;
            // The pager may hold several pages at once, so the loop keeps the emo_1 button tagged
            // "0", the one the assertions below tie to face index 0; if none matches, first stays
            // null.
            for (int i = 0; i < pager.getChildCount(); i++) {
                View button = pager.getChildAt(i).findViewById(id(activity, "emo_1"));
                first = "0".equals(button.getTag()) ? button : first;
            }
            first.performClick();
            // The insertion may happen after the click returns, so the test waits for the box to
            // fill.
            TestSupport.await(() -> edit.getText().length() > 0, 5);
            String key = EmoticonManager.getFaceIndexMap().get(0);
            // The box holds exactly the face key, with a single image span running from 0 to the
            // key's length.
            assertEquals(key, edit.getText().toString());
            ImageSpan[] inserted = spans(edit.getText());
            assertEquals(1, inserted.length);
            assertEquals(0, edit.getText().getSpanStart(inserted[0]));
            assertEquals(key.length(), edit.getText().getSpanEnd(inserted[0]));

            // a photo from the peer: its row on the left gets the downloaded bitmap
            String fid = TestSupport.upload(server, TestSupport.png(20, 10, Color.BLUE));
            b.call(CommandId.IM_CMD_IM_SEND_USER_MSG, "msgtype", 3, "touid", me,
                    "msgcontent", new JSONObject().put("fileID", fid).put("width", 20).put("height", 10).toString());
            int image = id(activity, "content_left_image");
            // Each poll lays the screen out again so the new row binds; the photo row is picked by
            // a bitmap width of 20, and a blue pixel at (5, 5) shows the bitmap came from the
            // uploaded image.
            TestSupport.await(() -> {
                layout(activity);
                for (int i = 0; i < list.getChildCount(); i++) {
                    Drawable d = ((ImageView) list.getChildAt(i).findViewById(image)).getDrawable();
                    if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 20) {
                        return ((BitmapDrawable) d).getBitmap().getPixel(5, 5) == Color.BLUE;
                    }
                }
                return false;
            }, 15);
            // Three rows: the peer's text, the sent text and the peer's photo; the emoticon was
            // only put in the edit box, never sent.
            assertEquals(3, list.getAdapter().getCount());
        }
        server.stop();
    }

    /** Installs the shipped face set as the library does after a login, with no face decoded yet. */
    static void installFaces() {
        // The context and app name are set before initFaces; the bitmap cache is cleared and the
        // face size zeroed so each test decodes the faces afresh.
        AppContext.setContext(RuntimeEnvironment.getApplication());
        AppContext.setAppName("IMSDK.im");
        EmoticonManager.initFaces(RuntimeEnvironment.getApplication());
        EmoticonManager.bitmapCache.clear();
        EmoticonManager.faceHeight = 0;
        EmoticonManager.faceWidth = 0;
    }

    @Test
    public void knownKeysBecomeImageSpansOfTheFaceSize() {
        installFaces();
        // Called only for its side effect: the 32-pixel span sizes asserted below depend on that
        // decoding.
        pages(); // the panel decodes the faces of its first pages
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        // Tracing "a{e01}b{zzz}{e02}": {e01} spans 1 to 6, "b" is at 6, {zzz} spans 7 to 12 and
        // stays text as an unknown key, and {e02} spans 12 to 17, which gives two spans, the first
        // starting at 1 and the last ending at 17.
        new EmoticonText(9).setAnimatedText(text, "a{e01}b{zzz}{e02}", new Handler(Looper.getMainLooper()));
        ImageSpan[] spans = spans(text.getText());
        assertEquals(2, spans.length);
        assertEquals(1, ((Spanned) text.getText()).getSpanStart(spans[0]));
        assertEquals(17, ((Spanned) text.getText()).getSpanEnd(spans[1]));
        assertEquals(32, spans[0].getDrawable().getBounds().width());
        // the animated frames replace the still spans a moment later, as many and as big
        TestSupport.await(() -> {
            // Each poll moves the main looper's clock 60 ms on, letting posted frame work run
            // until the first span holds an AnimationDrawable.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            return spans(text.getText())[0].getDrawable() instanceof AnimationDrawable;
        }, 5);
        assertEquals(2, spans(text.getText()).length);
        assertEquals(32, spans(text.getText())[1].getDrawable().getBounds().height());
    }

    @Test
    public void panelHasOnePageAndDotPer21Faces() {
        installFaces();
        // The shipped set has 63 faces; at 21 a page that is 63 / 21 = 3 pages.
        assertEquals(63, EmoticonManager.getFaceMap().size());
        assertEquals(3, pages());
        // a set that leaves a part page: 22 faces take two pages, the second one with one face
        StringBuilder xml = new StringBuilder("<faces>");
        // The 22 keys {f0} to {f21} all reuse e01.png, so only the face count differs from the
        // shipped set.
        for (int i = 0; i < 22; i++) {
            xml.append("<face key=\"{f").append(i).append("}\" file=\"e01.png\"/>");
        }
        // parseFaceXml returns true here and replaces the installed set; 22 faces round up to 2
        // pages, the second holding one face.
        assertTrue(EmoticonManager.parseFaceXml(new ByteArrayInputStream(xml.append("</faces>").toString().getBytes(StandardCharsets.UTF_8))));
        try {
            assertEquals(2, pages());
        } finally {
            installFaces();
        }
    }

    /** Shows and lays out a new panel; returns its page count, checked against its dots. */
    static int pages() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        LinearLayout dots = new LinearLayout(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // The pager gets a fixed 480 by 300 size, with the dot row below it in a vertical root.
        root.addView(pager, new LinearLayout.LayoutParams(480, 300));
        root.addView(dots);
        activity.setContentView(root);
        new EmoticonPanel(activity, pager, dots, new Handler(Looper.getMainLooper())).show();
        // Layout comes after show so the pager builds its pages before the adapter and the dots
        // are compared.
        layout(activity);
        // Each page must have exactly one dot.
        assertEquals(pager.getAdapter().getCount(), dots.getChildCount());
        return pager.getAdapter().getCount();
    }

    /** Rows reused while scrolling: an update of a message leaves the row it left alone, and a voice row taken over from the playing one animates when tapped. */
    @Test
    public void reusedRowsKeepTheirMessageAndVoiceAnimation() throws Exception {
        StubChatServer server = TestSupport.startServer();
        TestSupport.login("chv_a2", () -> ImSessionManager.getInstance().getUserId() != 0);
        try (WirePeer b = WirePeer.login(server.tcpPort(), "chv_b2", "secret2")) {
            for (String voice : new String[] {"#!AMR\n one", "#!AMR\n two"}) {
                // Both voice messages carry an uploaded payload, a 1500 ms duration and the AMR_NB
                // format.
                b.call(CommandId.IM_CMD_IM_SEND_USER_MSG, "msgtype", 2, "touid", ImSessionManager.getInstance().getUserId(), "msgcontent", new JSONObject()
                        .put("fileID", TestSupport.upload(server, voice.getBytes(StandardCharsets.US_ASCII))).put("durationInMilliSeconds", 1500).put("format", "AMR_NB").toString());
            }
            // Both voices are stored before the local text is sent, so the history holds two
            // received rows and one sent row.
            TestSupport.await(() -> IMMyselfRecentContacts.getChatMessageCount("chv_b2") == 2, 15);
            IMMyself.sendText("chv_b2", "mine");
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            IMChatView view = new IMChatView(activity, "chv_b2");
            activity.setContentView(view);
            ListView list = view.findViewById(id(activity, "imchatview_listview"));
            TestSupport.await(() -> GroupChatViewTest.shows(activity, list, "chatting_item_right_content", "mine"), 15);
            BaseAdapter adapter = (BaseAdapter) list.getAdapter();
            // rows[0] is the sent text; rows[1] and rows[2] are the two voices.
            int[] rows = GroupChatViewTest.sentAndTwoReceived(adapter);

            // One row view is bound to the sent text, then rebound to the first voice, as a
            // ListView recycles rows while scrolling.
            View row = adapter.getView(rows[0], null, list);
            adapter.getView(rows[1], row, list);
            // The update posted under the sent message's key must not rebind the row it left, so
            // the left-side layout stays visible.
            NotificationCenter.getInstance().postNotificationName(((UserMessage) adapter.getItem(rows[0])).getKey());
            assertEquals(View.VISIBLE, row.findViewById(id(activity, "chatting_item_left")).getVisibility());
            // Tapping the first voice starts its playback; the row then passes to the second
            // voice, whose tap must run its animation.
            row.findViewById(id(activity, "left_content_p")).performClick();
            adapter.getView(rows[2], row, list);
            row.findViewById(id(activity, "left_content_p")).performClick();
            assertTrue(((AnimationDrawable) row.findViewById(id(activity, "chatting_item_left_audio")).getBackground()).isRunning());
        }
        server.stop();
    }

    /** A face.xml that cannot be read ends the screen that asked for the panel, as a missing one does, and is installed again. */
    @Test
    public void unreadableFaceFileIsInstalledAgain() throws Exception {
        installFaces();
        File xml = new File(PhotoHelper.getEmoticonDir(), "face.xml");
        Files.write(xml.toPath(), "<faces".getBytes(StandardCharsets.UTF_8));
        EmoticonManager.parseFaceXml(new FileInputStream(xml));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new EmoticonPanel(activity, new ViewPager(activity), new LinearLayout(activity), new Handler(Looper.getMainLooper()));
        assertTrue(activity.isFinishing());
        assertEquals(63, EmoticonManager.getFaceMap().size());
    }

    @Test
    public void listTakesTouchesAndOnlyAnAttachedViewFollowsNewMessages() throws Exception {
        StubChatServer server = TestSupport.startServer();
        TestSupport.login("chv_a3", () -> ImSessionManager.getInstance().getUserId() != 0);
        long me = ImSessionManager.getInstance().getUserId();
        try (WirePeer b = WirePeer.login(server.tcpPort(), "chv_b3", "secret2")) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            IMChatView view = new IMChatView(activity, "chv_b3");
            activity.setContentView(view);
            ListView list = view.findViewById(id(activity, "imchatview_listview"));
            // no panel is open, at first or in the voice mode: the touch is left to the list
            MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
            assertFalse(shadowOf(list).getOnTouchListener().onTouch(list, touch));
            // With the edit box empty, this click puts the screen into voice mode, and the touch
            // must still go to the list.
            view.findViewById(id(activity, "imchatview_sendoraudioswtich")).performClick();
            assertFalse(shadowOf(list).getOnTouchListener().onTouch(list, touch));

            // closed, the screen is no longer refreshed; opened again, it is refreshed as texts arrive
            int[] changes = new int[1];
            list.getAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override public void onChanged() { changes[0]++; }
            });
            // Replacing the content view detaches the chat view.
            activity.setContentView(new View(activity));
            b.call(CommandId.IM_CMD_IM_SEND_USER_MSG, "msgtype", 0, "touid", me, "msgcontent", "while closed");
            TestSupport.await(() -> IMMyselfRecentContacts.getChatMessageCount("chv_b3") == 1, 15);
            // The text was stored while the view was detached, yet the adapter reported no change.
            assertEquals(0, changes[0]);
            // Once attached again, a new text must refresh the adapter and show up on the left.
            activity.setContentView(view);
            b.call(CommandId.IM_CMD_IM_SEND_USER_MSG, "msgtype", 0, "touid", me, "msgcontent", "open again");
            TestSupport.await(() -> changes[0] > 0, 15);
            assertTrue(GroupChatViewTest.shows(activity, list, "chatting_item_left_content", "open again"));
        }
        server.stop();
    }
}
