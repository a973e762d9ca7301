/*
 * Tests the friend-request, friends-list, blacklist and custom-info features of the library under
 * Robolectric. The library is logged in as one user, and WirePeer socket clients act as the other
 * users. Each test logs in through login(), which uses a lazily started StubChatServer and points
 * the library at it through system properties. listen() then turns each relation callback into a
 * string in events. Peers drive the library by sending user messages of a chosen msgtype through
 * send(), and the notices the library sends back are read with WirePeer.nextPush. Asynchronous
 * library calls report through a Result that await() polls.
 */
package imsdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.im.bridge.ImSessionManager;
import app.im.client.ConnectionManager;
import app.net.socket.TcpConnection;
import app.storage.CodecUtils;
import imsdk.TestSupport;
import imsdk.WirePeer;
import imsdk.data.customuserinfo.IMMyselfCustomUserInfo;
import imsdk.data.customuserinfo.IMSDKCustomUserInfo;
import imsdk.data.relations.IMMyselfUsersRelations;
import sdkcore.im.protocol.CommandId;
import stub.chat.StubChatServer;

/** Jobs 12, 15, 16: the library is user A, WirePeers are the other users. */
@RunWith(RobolectricTestRunner.class)
public class RelationsTest {
    /**
     * Static, so every test method, and any other test that calls server(), shares one server; it
     * is created on the first call and is not stopped here, which is why each test uses its own
     * user ids.
     */
    private static StubChatServer server;
    /**
     * Copy-on-write because listener callbacks may add entries while the test thread is polling
     * the list with contains.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /** One stub server for the relation and nearby tests, so user ids never repeat. */
    static synchronized StubChatServer server() throws Exception {
        // The method is synchronized on the class, so two threads cannot both see null here and
        // start two servers.
        if (server == null) {
            server = TestSupport.startServer();
        }
        // Both addresses come from the one server and are rewritten on every call, not only after
        // the first start.
        System.setProperty("imsdk.server", "127.0.0.1:" + server.tcpPort());
        System.setProperty("imsdk.files", "http://127.0.0.1:" + server.httpPort());
        return server;
    }

    /** Inits and logs in the library as cid; waits until the relations module is ready. */
    static void login(String cid) throws Exception {
        // Makes sure the server is running and the address properties are set before init runs.
        server();
        // Closes any session an earlier test left open, so init starts from a closed socket.
        logout();
        IMMyself.init(RuntimeEnvironment.getApplication(), TestSupport.APP_KEY, cid);
        // Login is only attempted once the connection manager reports Connected.
        TestSupport.await(() -> ConnectionManager.getInstance().getConnectionState() == TcpConnection.ConnectState.Connected, 5);
        TestSupport.await(() -> true, 1); // delivers the socket notices still queued
        IMMyself.setPassword("secret1");
        Result r = new Result();
        IMMyself.login(false, 0, r);
        assertEquals("ok", await(r));
        // Relation calls made before this point fail with "IMMyselfUsersRelations Module Not
        // Initialized Yet.", as relationErrors shows, so callers wait here.
        TestSupport.await(IMMyselfUsersRelations::isInitialized, 15);
    }

    /** Logs out and waits until the socket is closed. */
    static void logout() {
        IMMyself.logout();
        // The state change is asynchronous, so callers that init again right after logout would
        // otherwise race the closing socket.
        TestSupport.await(() -> ConnectionManager.getInstance().getConnectionState() == TcpConnection.ConnectState.None, 5);
    }

    static WirePeer peer(String cid) throws Exception {
        // Each peer gets its own socket session with password "secret2"; calling server() also
        // starts the server if no test has started it yet.
        return WirePeer.login(server().tcpPort(), cid, "secret2");
    }

    /** The peer sends the library user a user message of the given type. */
    static void send(WirePeer from, int type, String content) throws Exception {
        // The recipient is addressed by the library user's numeric server id as "touid", not by
        // its custom id; the text goes as "msgcontent".
        from.call(CommandId.IM_CMD_IM_SEND_USER_MSG, "msgtype", type,
                "touid", ImSessionManager.getInstance().getUserId(), "msgcontent", content);
    }

    static String await(Result r) {
        // Result writes text before done, and both fields are volatile, so once done reads true
        // the text is visible to this thread.
        TestSupport.await(() -> r.done, 15);
        return r.text;
    }

    private void listen() {
        // Replaces any earlier listener. The timestamps are dropped, so a request from rel_b1
        // saying "hi A" is recorded as "request rel_b1 hi A".
        IMMyselfUsersRelations.setOnUsersRelationsEventListener(new IMMyselfUsersRelations.OnUsersRelationsEventListener() {
            public void onReceiveFriendRequest(String from, String message, long t) { events.add("request " + from + " " + message); }
            public void onReceiveAgreeToFriendRequest(String from, long t) { events.add("agree " + from); }
            public void onReceiveRejectToFriendRequest(String from, String message, long t) { events.add("reject " + from + " " + message); }
            public void onBuildFriendshipWithUser(String from, long t) { events.add("friend " + from); }
            public void onInitialized() { events.add("init"); }
        });
    }

    /** A is asked by B and agrees; A asks C and C agrees: both are then A's friends. */
    @Test
    public void requestAndAgree() throws Exception {
        login("rel_a1");
        listen();
        WirePeer b = peer("rel_b1"), c = peer("rel_c1");
        // A type 10 message from a peer surfaces as onReceiveFriendRequest, with its content as
        // the message.
        send(b, 10, "hi A");
        TestSupport.await(() -> events.contains("request rel_b1 hi A"), 10);
        Result agree = new Result();
        // Agreeing makes B a friend locally and, as the push below shows, sends B a type 11
        // message.
        IMMyselfUsersRelations.agreeToFriendRequest("rel_b1", 0, agree);
        assertEquals("ok", await(agree));
        // Checked without waiting, so the friend event must already be recorded by the time the
        // agree call reports success.
        assertTrue(events.contains("friend rel_b1"));
        JSONObject push = b.nextPush(CommandId.IM_PUSH_CMD_IM_USER_MSG, 5);
        assertEquals(11, push.getInt("msgtype"));

        Result request = new Result();
        // The request reaches C as a type 10 message that carries "hi C" as its content.
        IMMyselfUsersRelations.sendFriendRequest("rel_c1", "hi C", 10, request);
        assertEquals("ok", await(request));
        push = c.nextPush(CommandId.IM_PUSH_CMD_IM_USER_MSG, 5);
        assertEquals(10, push.getInt("msgtype"));
        assertEquals("hi C", push.getString("msgcontent"));
        // A type 11 message from C with empty content counts as agreement and raises both the
        // agree and the friend events.
        send(c, 11, "");
        TestSupport.await(() -> events.contains("friend rel_c1"), 10);
        assertTrue(events.contains("agree rel_c1"));
        assertTrue(IMMyselfUsersRelations.isMyFriend("rel_b1"));
        assertTrue(IMMyselfUsersRelations.isMyFriend("rel_c1"));
        // Compared in order: B, who became a friend first, then C.
        assertEquals(Arrays.asList("rel_b1", "rel_c1"), IMMyselfUsersRelations.getFriendsList());
    }

    /** A rejects B, C rejects A: each sender is told with the reason. */
    @Test
    public void reject() throws Exception {
        login("rel_a2");
        listen();
        WirePeer b = peer("rel_b2"), c = peer("rel_c2");
        send(b, 10, "hi");
        TestSupport.await(() -> events.contains("request rel_b2 hi"), 10);
        Result r = new Result();
        // The reason "no" travels to B as the content of a type 12 message.
        IMMyselfUsersRelations.rejectToFriendRequest("rel_b2", "no", 10, r);
        assertEquals("ok", await(r));
        JSONObject push = b.nextPush(CommandId.IM_PUSH_CMD_IM_USER_MSG, 5);
        assertEquals(12, push.getInt("msgtype"));
        assertEquals("no", push.getString("msgcontent"));
        // A type 12 message from C surfaces as a reject event that carries C's reason.
        send(c, 12, "busy");
        TestSupport.await(() -> events.contains("reject rel_c2 busy"), 10);
        assertFalse(IMMyselfUsersRelations.isMyFriend("rel_b2"));
    }

    /** A friend is removed; removing again fails (not a friend). */
    @Test
    public void removeFriend() throws Exception {
        login("rel_a3");
        listen();
        WirePeer b = peer("rel_b3");
        // befriend runs the request-and-agree path, so B is a friend before the removal.
        befriend(b, "rel_b3");
        Result r = new Result();
        IMMyselfUsersRelations.removeUserFromFriendsList("rel_b3", 10, r);
        assertEquals("ok", await(r));
        assertFalse(IMMyselfUsersRelations.isMyFriend("rel_b3"));
        // After the last removal the list is empty, not null.
        assertEquals(new ArrayList<String>(), IMMyselfUsersRelations.getFriendsList());
        r = new Result();
        IMMyselfUsersRelations.removeUserFromFriendsList("rel_b3", 10, r);
        // Removing someone who is not a friend fails with exactly this text.
        assertEquals("No In FriendsList.", await(r));
    }

    /** A friend moved to the blacklist leaves the friends list and is told; then removed again. */
    @Test
    public void blacklistAndBack() throws Exception {
        login("rel_a4");
        listen();
        WirePeer b = peer("rel_b4");
        befriend(b, "rel_b4");
        Result r = new Result();
        // Blacklisting a friend takes them off the friends list and, as checked below, sends them
        // a type 13 message.
        IMMyselfUsersRelations.moveUserToBlacklist("rel_b4", 10, r);
        assertEquals("ok", await(r));
        assertTrue(IMMyselfUsersRelations.isMyBlacklistUser("rel_b4"));
        assertFalse(IMMyselfUsersRelations.isMyFriend("rel_b4"));
        assertEquals(Arrays.asList("rel_b4"), IMMyselfUsersRelations.getBlackList());
        assertEquals(13, b.nextPush(CommandId.IM_PUSH_CMD_IM_USER_MSG, 5).getInt("msgtype"));
        r = new Result();
        IMMyselfUsersRelations.removeUserFromBlacklist("rel_b4", 10, r);
        assertEquals("ok", await(r));
        assertFalse(IMMyselfUsersRelations.isMyBlacklistUser("rel_b4"));
        r = new Result();
        IMMyselfUsersRelations.removeUserFromBlacklist("rel_b4", 10, r);
        // A second removal fails, because the first one already took the user off the blacklist.
        assertEquals("No In Blacklist.", await(r));
    }

    /** The lists come from the server again at the next login, with a change made meanwhile. */
    @Test
    public void listsLoadedAtNextLogin() throws Exception {
        login("rel_a5");
        listen();
        WirePeer b = peer("rel_b5"), c = peer("rel_c5"), d = peer("rel_d5");
        befriend(b, "rel_b5");
        Result r = new Result();
        // C was never a friend; a user can be blacklisted directly.
        IMMyselfUsersRelations.moveUserToBlacklist("rel_c5", 10, r);
        assertEquals("ok", await(r));
        // Logging out first matters: a second login of the same user elsewhere ends the library's
        // session (see SessionTest).
        logout();
        // The same account logs in over a raw socket with the library's password, to change its
        // lists on the server while the library is offline.
        try (WirePeer self = WirePeer.login(server().tcpPort(), "rel_a5", "secret1")) {
            // The friends list expected after the next login shows that this call, with these
            // arguments, puts D on the server's friends list.
            self.call(CommandId.IM_CMD_TEAM_ADD_MEMBER_2_WB, "uid", d.uid, "type", 1);
        }
        // Cleared so that the "init" asserted below can only come from the second login.
        events.clear();
        login("rel_a5");
        assertTrue(events.contains("init"));
        // D can only appear if the lists are reloaded from the server at login.
        assertEquals(Arrays.asList("rel_b5", "rel_d5"), IMMyselfUsersRelations.getFriendsList());
        assertEquals(Arrays.asList("rel_c5"), IMMyselfUsersRelations.getBlackList());
    }

    @Test
    public void relationErrors() throws Exception {
        // The logout below runs before any login in this test, so the relations module is not
        // initialized, whatever state earlier tests left.
        Result r = new Result();
        logout();
        IMMyselfUsersRelations.sendFriendRequest("rel_b6", "hi", 10, r);
        assertEquals("IMMyselfUsersRelations Module Not Initialized Yet.", await(r));
        login("rel_a6");
        r = new Result();
        // Requests to one's own custom id are refused with a specific message for each of the
        // three calls.
        IMMyselfUsersRelations.sendFriendRequest("rel_a6", "hi", 10, r);
        assertEquals("Couldn't Send FriendRequest To Yourself.", await(r));
        r = new Result();
        IMMyselfUsersRelations.agreeToFriendRequest("rel_a6", 0, r);
        assertEquals("Couldn't Send AgreeToFriendRequest To Yourself.", await(r));
        r = new Result();
        IMMyselfUsersRelations.rejectToFriendRequest("rel_a6", "no", 10, r);
        assertEquals("Couldn't Send RejectToFriendRequest To Yourself.", await(r));
        r = new Result();
        // Only failure is asserted here, not the error text.
        IMMyselfUsersRelations.sendFriendRequest("bad id!", "hi", 10, r);
        assertFalse(await(r).equals("ok"));
        r = new Result();
        IMMyselfUsersRelations.moveUserToBlacklist("", 10, r);
        assertFalse(await(r).equals("ok"));
        r = new Result();
        // rel_b6 was never added, so both removals fail with the same texts as in removeFriend and
        // blacklistAndBack.
        IMMyselfUsersRelations.removeUserFromFriendsList("rel_b6", 10, r);
        assertEquals("No In FriendsList.", await(r));
        r = new Result();
        IMMyselfUsersRelations.removeUserFromBlacklist("rel_b6", 10, r);
        assertEquals("No In Blacklist.", await(r));
    }

    /** Own info committed; another user's requested and read; errors: too long, unknown user. */
    @Test
    public void customUserInfo() throws Exception {
        login("rel_a7");
        WirePeer b = peer("rel_b7");
        // B stores its info on the server base64-encoded under "exinfo", without going through the
        // library.
        b.call(CommandId.IM_CMD_USER_SET_INFO, "exinfo", CodecUtils.base64Encode("info of b"));
        Result r = new Result();
        // A commit stores the text both locally, read back by getCustomUserInfo, and on the
        // server, where B reads it below.
        IMMyselfCustomUserInfo.commit("info of a", r);
        assertEquals("ok", await(r));
        assertEquals("info of a", IMMyself.getCustomUserInfo());
        // B asks for A's "exinfo" by A's numeric id; the value comes back base64-encoded.
        JSONObject info = b.call(CommandId.IM_CMD_USER_GET_INFO, "uidlist",
                new JSONArray().put(ImSessionManager.getInstance().getUserId()), "propertylist", new JSONArray().put("exinfo"));
        assertEquals("info of a", CodecUtils.base64Decode(info.getJSONArray("infolist").getJSONObject(0).getString("exinfo")));
        r = new Result();
        // The request loads B's info into the library, so getCustomUserInfo can then return it.
        IMSDKCustomUserInfo.requestCustomUserInfo("rel_b7", r);
        assertEquals("ok", await(r));
        assertEquals("info of b", IMSDKCustomUserInfo.getCustomUserInfo("rel_b7"));

        r = new Result();
        // new char[500] is all '\0', and replace turns each one into 'x', giving a 500-character
        // string that the commit must refuse.
        IMMyselfCustomUserInfo.commit(new String(new char[500]).replace('\0', 'x'), r);
        assertFalse(await(r).equals("ok"));
        r = new Result();
        IMSDKCustomUserInfo.requestCustomUserInfo("rel_nobody7", r);
        assertFalse(await(r).equals("ok"));
        // A user whose request failed reads as an empty string, not null.
        assertEquals("", IMSDKCustomUserInfo.getCustomUserInfo("rel_nobody7"));
    }

    /** B asks, A agrees. */
    private void befriend(WirePeer b, String cid) throws Exception {
        // Type 10 is a friend request, as in requestAndAgree.
        send(b, 10, "hi");
        TestSupport.await(() -> events.contains("request " + cid + " hi"), 10);
        Result r = new Result();
        IMMyselfUsersRelations.agreeToFriendRequest(cid, 0, r);
        assertEquals("ok", await(r));
        assertTrue(IMMyselfUsersRelations.isMyFriend(cid));
        // Reading the type 11 push here also takes it out of B's queue, so later nextPush calls in
        // the test see only newer pushes.
        assertEquals(11, b.nextPush(CommandId.IM_PUSH_CMD_IM_USER_MSG, 5).getInt("msgtype"));
    }

    /**
     * Collects the outcome of one asynchronous call: "ok" on success, otherwise the error text,
     * with done set last in both cases.
     */
    static final class Result implements IMMyself.OnActionListener {
        volatile boolean done;
        volatile String text;

        public void onSuccess() { text = "ok"; done = true; }
        public void onFailure(String error) { text = error; done = true; }
    }
}
