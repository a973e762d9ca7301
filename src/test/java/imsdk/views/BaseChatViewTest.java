/*
 * Tests CustomChatView in a plain Robolectric Activity with native graphics, against a stub server
 * and a WirePeer acting as the other user. The first test stores one incoming message before the
 * view opens. It then checks that this history, a typed text, a message that arrives while the
 * view is open, and a picked photo all appear in the list and reach the peer. The uploaded photo
 * is fetched back over the server's HTTP file route and its colour is checked. The second test
 * picks two photos in a row and waits until both messages reach state 0.
 */
package imsdk.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.torvivex.client.activity2494.CustomChatView;

import app.emoticon.ResourceLookup;
import app.im.bridge.ImSessionManager;
import app.message.user.UserMessage;
import imsdk.TestSupport;
import imsdk.WirePeer;
import imsdk.data.IMMyself;
import imsdk.data.recentcontacts.IMMyselfRecentContacts;
import sdkcore.im.protocol.CommandId;
import stub.chat.StubChatServer;

/** Job 24: the smallest custom chat view shows its history and what the peer sends, and sends a text and a photo through its hooks (the library is "bcv_a1"). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaseChatViewTest {

    @Test
    public void showsHistoryAndWhatArrivesAndSendsTextAndPhotoThroughItsHooks() throws Exception {
        StubChatServer server = TestSupport.startServer();
        TestSupport.login("bcv_a1", () -> ImSessionManager.getInstance().getUserId() != 0);
        try (WirePeer b = WirePeer.login(server.tcpPort(), "bcv_b1", "secret2")) {
            b.call(CommandId.IM_CMD_IM_SEND_USER_MSG, "msgtype", 0, "touid", ImSessionManager.getInstance().getUserId(), "msgcontent", "hi from b");
            // Waiting until the message is stored before building the view makes it show up as
            // history rather than as a live arrival.
            TestSupport.await(() -> IMMyselfRecentContacts.getChatMessageCount("bcv_b1") == 1, 15);

            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            CustomChatView view = new CustomChatView(activity, "bcv_b1");
            activity.setContentView(view);
            // Views are found by resource name through ResourceLookup.
            ListView list = view.findViewById(ResourceLookup.getResourceId(activity, "id", "chat_listview"));
            // Incoming messages appear in left-hand rows, and sent ones in right-hand rows.
            TestSupport.await(() -> GroupChatViewTest.shows(activity, list, "chatting_item_left_content", "hi from b"), 15);

            ((EditText) view.findViewById(ResourceLookup.getResourceId(activity, "id", "chat_msg_edit"))).setText("from the base");
            // Send takes the edit box text, shows it as a right-hand row and delivers it to B as
            // "msgcontent".
            view.findViewById(ResourceLookup.getResourceId(activity, "id", "chat_btn_send")).performClick();
            TestSupport.await(() -> GroupChatViewTest.shows(activity, list, "chatting_item_right_content", "from the base"), 15);
            assertEquals("from the base", b.nextPush(CommandId.IM_PUSH_CMD_IM_USER_MSG, 5).getString("msgcontent"));
            // Two rows: the stored message and the sent text.
            assertEquals(2, list.getAdapter().getCount());
            assertFalse(activity.isFinishing());

            b.call(CommandId.IM_CMD_IM_SEND_USER_MSG, "msgtype", 0, "touid", ImSessionManager.getInstance().getUserId(), "msgcontent", "while open");
            TestSupport.await(() -> GroupChatViewTest.shows(activity, list, "chatting_item_left_content", "while open"), 15);

            Thread.sleep(1100); // the base's message ids are in seconds: one send a second
            File picked = new File(activity.getCacheDir(), "picked.png");
            Files.write(picked.toPath(), TestSupport.png(30, 20, Color.GREEN));
            // onActivityResult receives a file Uri as the Intent data, which feeds the image into
            // the view's photo-sending path.
            view.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            JSONObject[] photo = new JSONObject[1];
            TestSupport.await(() -> {
                try {
                    // A zero wait makes nextPush a single poll, and the outer await repeats it.
                    // The lambda cannot throw a checked exception, so an interrupt is rethrown as
                    // an AssertionError.
                    return (photo[0] = b.nextPush(CommandId.IM_PUSH_CMD_IM_USER_MSG, 0)) != null;
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }, 15);
            // A photo arrives as type 3, with JSON content that carries the uploaded "fileID".
            assertEquals(3, photo[0].getInt("msgtype"));
            String fid = new JSONObject(photo[0].getString("msgcontent")).getString("fileID");
            // Downloads the uploaded bytes from the stub server's /file/get/ route.
            byte[] file = new URL("http://127.0.0.1:" + server.httpPort() + "/file/get/" + fid).openStream().readAllBytes();
            // A green pixel shows that the upload holds the picked image.
            assertEquals(Color.GREEN, BitmapFactory.decodeByteArray(file, 0, file.length).getPixel(5, 5));
            // the photo needs no downscaling: its row shows it at full size
            int image = ResourceLookup.getResourceId(activity, "id", "content_right_image");
            // Lays out the activity so the list creates its row views.
            ChatViewTest.layout(activity);
            Drawable shown = ((ImageView) list.getChildAt(list.getChildCount() - 1).findViewById(image)).getDrawable();
            // A width of 30 matches the source image, so the row shows it unscaled.
            assertEquals(30, ((BitmapDrawable) shown).getBitmap().getWidth());
        }
        server.stop();
    }

    @Test
    public void aPhotoPickedWhileAnotherIsUploadingIsSentToo() throws Exception {
        StubChatServer server = TestSupport.startServer();
        TestSupport.login("bcv_a2", () -> ImSessionManager.getInstance().getUserId() != 0);
        try (WirePeer b = WirePeer.login(server.tcpPort(), "bcv_b2", "secret2")) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            CustomChatView view = new CustomChatView(activity, "bcv_b2");
            activity.setContentView(view);
            File red = new File(activity.getCacheDir(), "red.png");
            Files.write(red.toPath(), TestSupport.png(30, 20, Color.RED));
            File green = new File(activity.getCacheDir(), "green.png");
            Files.write(green.toPath(), TestSupport.png(30, 20, Color.GREEN));
            // the second is picked before the first one's upload has begun (the main looper waits)
            view.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(red)));
            Thread.sleep(1100); // the base's message ids are in seconds: one send a second
            view.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(green)));
            // Both the red and the green message must reach state 0; the size check below shows
            // that neither was added twice.
            TestSupport.await(() -> ((UserMessage) view.mDataArrays.get(0)).state == 0
                    && ((UserMessage) view.mDataArrays.get(1)).state == 0, 15);
            assertEquals(2, view.mDataArrays.size());
        }
        server.stop();
    }
}
