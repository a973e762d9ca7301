/*
 * Exercises one-to-one messaging of the library logged in as msg_a against one stub server shared
 * by all tests, with WirePeer clients standing in for the other users. Before each test, loginA
 * starts the server once, learning msg_a's uid through a wire login, then inits and logs in the
 * library and sleeps past the one-send-a-second limit. Callbacks write outcomes into result and
 * incoming messages into heard. awaitResult polls result, so result[0] is reset to null before any
 * call whose own outcome a test waits for.
 */
package imsdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.im.client.ConnectionManager;
import app.net.socket.TcpConnection;
import app.storage.CodecUtils;
import imsdk.TestSupport;
import imsdk.WirePeer;
import imsdk.data.custommessage.IMMyselfCustomMessage;
import imsdk.data.recentcontacts.IMMyselfRecentContacts;
import sdkcore.im.protocol.CommandId;
import stub.chat.StubChatServer;

/** Jobs 7, 8, 11, 14: one-to-one text, system text, custom messages, recent contacts (the library is "msg_a"). */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private static StubChatServer server;
    /**
     * Learned once from the first wire login and reused by later tests, which address A by this
     * uid.
     */
    private static long uidA;
    private final List<String> heard = new ArrayList<>();
    /**
     * Holds the last outcome; null means none yet.
     */
    private final String[] result = new String[1];

    @Before
    public void loginA() throws Exception {
        if (server == null) {
            server = TestSupport.startServer();
            try (WirePeer a = WirePeer.login(server.tcpPort(), "msg_a", "secret1")) {
                uidA = a.uid;
            }
        }
        System.setProperty("imsdk.server", "127.0.0.1:" + server.tcpPort());
        System.setProperty("imsdk.files", "http://127.0.0.1:" + server.httpPort());
        assertTrue(IMMyself.init(RuntimeEnvironment.getApplication(), TestSupport.APP_KEY, "msg_a"));
        IMMyself.setPassword("secret1");
        // init reconnects; a login that the reconnect cuts short is tried again
        for (int i = 0; i < 3 && !IMMyself.isLogined(); i++) {
            // Up to three attempts, each waiting for the connection to be up first.
            TestSupport.await(() -> ConnectionManager.getInstance().getConnectionState() == TcpConnection.ConnectState.Connected, 10);
            // Cleared so awaitResult waits for this attempt's outcome rather than an earlier one.
            result[0] = null;
            IMMyself.login(false, 0, listener());
            awaitResult();
        }
        assertTrue(IMMyself.isLogined());
        // Cleared so a test's first awaitResult does not see the login's "ok".
        result[0] = null;
        Thread.sleep(1100); // one send a second
    }

    private IMMyself.OnActionListener listener() {
        return new IMMyself.OnActionListener() {
            @Override public void onSuccess() { result[0] = "ok"; }
            // Failures are prefixed "failed: " so tests can tell them apart from "ok" and match
            // the library's message.
            @Override public void onFailure(String error) { result[0] = "failed: " + error; }
        };
    }

    private void setReceivers() {
        IMMyself.setOnReceiveListener(new IMMyself.OnReceiveTextListener() {
            @Override public void onReceiveText(String msg, String from, long time) { heard.add("text " + from + " " + msg); }
            @Override public void onReceiveSystemText(String msg, long time) { heard.add("system " + msg); }
        });
    }

    private String awaitResult() {
        TestSupport.await(() -> result[0] != null, 15);
        return result[0];
    }

    @Test
    public void textBothWays() throws Exception {
        setReceivers();
        List<String> general = new ArrayList<>();
        // The proxy answers every listener method with null and records only onReceiveText, as
        // message then sender, so the same message shows up in heard as "text msg_b1 hi A" and
        // here as "hi A msg_b1".
        IMMyself.setListener((IMMyself.IMMyselfListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IMMyself.IMMyselfListener.class}, (p, m, args) -> {
                    if (m.getName().equals("onReceiveText")) general.add(args[0] + " " + args[1]);
                    return null;
                }));
        try (WirePeer b = WirePeer.login(server.tcpPort(), "msg_b1", "secret2")) {
            IMMyself.sendText("msg_b1", "hello B", 10, listener());
            assertEquals("ok", awaitResult());
            JSONObject push = b.nextPush(CommandId.IM_PUSH_CMD_IM_USER_MSG, 5);
            assertEquals("hello B", push.getString("msgcontent"));
            assertEquals(uidA, push.getLong("fromuid"));

            b.call(CommandId.IM_CMD_IM_SEND_USER_MSG, "msgtype", 0, "touid", uidA, "msgcontent", "hi A");
            TestSupport.await(() -> heard.size() == 1 && general.size() == 1, 10);
            assertEquals("text msg_b1 hi A", heard.get(0));
            assertEquals("hi A msg_b1", general.get(0));
        }
        IMMyself.setListener(null);
    }

    @Test
    public void longTextGoesAsFileAndArrivesWhole() throws Exception {
        setReceivers();
        StringBuilder text = new StringBuilder();
        while (text.length() <= 450) text.append("long text 长文本 ");
        try (WirePeer b = WirePeer.login(server.tcpPort(), "msg_b2", "secret2")) {
            IMMyself.sendText("msg_b2", text.toString(), 10, listener());
            assertEquals("ok", awaitResult());
            JSONObject push = b.nextPush(CommandId.IM_PUSH_CMD_IM_USER_MSG, 5);
            // Long text goes out as type 4, with a JSON fileID whose file holds the text
            // Base64-encoded in UTF-8.
            assertEquals(4, push.getInt("msgtype"));
            String fileId = new JSONObject(push.getString("msgcontent")).getString("fileID");
            byte[] file = new URL("http://127.0.0.1:" + server.httpPort() + "/file/get/" + fileId).openStream().readAllBytes();
            assertEquals(text.toString(), CodecUtils.base64Decode(new String(file, StandardCharsets.UTF_8)));

            String reply = text + "back";
            // The other direction: B uploads the Base64 of its reply and sends type 4, and the
            // library downloads and decodes it, delivering the whole text as a normal text.
            String fid = TestSupport.upload(server, CodecUtils.base64Encode(reply).getBytes(StandardCharsets.UTF_8));
            b.call(CommandId.IM_CMD_IM_SEND_USER_MSG, "msgtype", 4, "touid", uidA,
                    "msgcontent", new JSONObject().put("fileID", fid).toString());
            TestSupport.await(() -> heard.size() == 1, 10);
            assertEquals("text msg_b2 " + reply, heard.get(0));
        }
    }

    @Test
    public void systemTextReachesListener() {
        setReceivers();
        // The server pushes the system text directly, and it reaches onReceiveSystemText.
        server.sendSystemText(TestSupport.APP_KEY, "msg_a", "maintenance at noon");
        TestSupport.await(() -> heard.size() == 1, 10);
        assertEquals("system maintenance at noon", heard.get(0));
    }

    @Test
    public void customMessageBothWays() throws Exception {
        IMMyselfCustomMessage.setOnReceiveCustomMessageListener((message, sender, time) -> heard.add(sender + " " + message));
        try (WirePeer b = WirePeer.login(server.tcpPort(), "msg_b3", "secret2")) {
            IMMyselfCustomMessage.send("{\"cmd\":\"wave\"}", "msg_b3", 0, listener());
            assertEquals("ok", awaitResult());
            JSONObject push = b.nextPush(CommandId.IM_PUSH_CMD_IM_USER_MSG, 5);
            // Custom messages travel as type 100 with the content unchanged.
            assertEquals(100, push.getInt("msgtype"));
            assertEquals("{\"cmd\":\"wave\"}", push.getString("msgcontent"));

            b.call(CommandId.IM_CMD_IM_SEND_USER_MSG, "msgtype", 100, "touid", uidA, "msgcontent", "nod");
            TestSupport.await(() -> heard.size() == 1, 10);
            assertEquals("msg_b3 nod", heard.get(0));
        }
    }

    @Test
    public void recentContactsListCountsUnreadAndRemove() throws Exception {
        setReceivers();
        int[] changes = new int[1];
        IMMyselfRecentContacts.setOnDataChangedListener(() -> changes[0]++);
        // msg_a and its stored contacts persist across tests, so unread messages are cleared first
        // to make the count below start from zero.
        assertTrue(IMMyselfRecentContacts.clearUnreadChatMessage());
        try (WirePeer b = WirePeer.login(server.tcpPort(), "msg_b4", "secret2");
                WirePeer c = WirePeer.login(server.tcpPort(), "msg_c4", "secret2")) {
            IMMyself.sendText("msg_c4", "to C", 10, listener());
            assertEquals("ok", awaitResult());
            b.call(CommandId.IM_CMD_IM_SEND_USER_MSG, "msgtype", 0, "touid", uidA, "msgcontent", "from B");
            TestSupport.await(() -> heard.size() == 1, 10);

            List<String> users = IMMyselfRecentContacts.getUsersList();
            // B's message came after the send to C and B is expected first, so the list puts the
            // latest contact first.
            assertEquals("msg_b4", users.get(0));
            assertTrue(users.contains("msg_c4"));
            assertEquals(1, IMMyselfRecentContacts.getChatMessageCount("msg_b4"));
            assertEquals("from B", IMMyselfRecentContacts.getUserChatMessage("msg_b4", 0).getText());
            assertTrue(IMMyselfRecentContacts.getUserChatMessage("msg_b4", 0).isReceivedMessage());
            assertEquals("to C", IMMyselfRecentContacts.getUserChatMessage("msg_c4", 0).getText());
            // Only the received message from B counts as unread; the one sent to C does not.
            assertEquals(1, IMMyselfRecentContacts.getUnreadChatMessageCount());
            assertTrue(IMMyselfRecentContacts.clearUnreadChatMessage("msg_b4"));
            assertEquals(0, IMMyselfRecentContacts.getUnreadChatMessageCount());

            assertTrue(IMMyselfRecentContacts.removeUser("msg_b4"));
            assertFalse(IMMyselfRecentContacts.getUsersList().contains("msg_b4"));
            assertEquals(0, IMMyselfRecentContacts.getChatMessageCount("msg_b4"));
            // A second removal returns false and leaves a last error behind.
            assertFalse(IMMyselfRecentContacts.removeUser("msg_b4"));
            assertNotNull(IMMyselfRecentContacts.getLastError());
            assertTrue(changes[0] >= 3);
        }
    }

    @Test
    public void sendTextErrors() throws Exception {
        WirePeer.login(server.tcpPort(), "msg_b5", "secret2").close();
        // The empty text is rejected before anything is sent.
        IMMyself.sendText("msg_b5", "", 10, listener());
        assertEquals("failed: text不能为空字符串", awaitResult());
        result[0] = null;
        // An id containing a space is rejected.
        IMMyself.sendText("bad id!", "text", 10, listener());
        assertEquals("failed: customUserID不得包含空格", awaitResult());

        result[0] = null;
        // The first send, even without a listener, still counts toward the one-a-second limit, so
        // the second one fails.
        IMMyself.sendText("msg_b5", "first", 10, null);
        IMMyself.sendText("msg_b5", "second", 10, listener());
        assertEquals("failed: 发送频率太快", awaitResult());

        IMMyself.logout();
        // Waits past the send limit, so the failure after logout is the network error rather than
        // the rate limit.
        Thread.sleep(1100);
        result[0] = null;
        IMMyself.sendText("msg_b5", "after logout", 10, listener());
        assertEquals("failed: Network Error", awaitResult());
    }
}
