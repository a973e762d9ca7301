/*
 * Drives the group API of the library against one stub chat server. The server starts at the first
 * login and is shared by every test, while WirePeer connections act as other users' clients that
 * speak the wire protocol directly. Each test logs the library in under its own user id through
 * login, which also installs a group-events listener that records each event as a string in
 * events. Tests then wait on that list or on library state with TestSupport.await. Async call
 * outcomes come back through Result, which await polls until done. Group ids seen by the library
 * are hex strings of the server's numeric team ids, so tests convert with Long.toHexString and
 * CodecUtils.parseHexLong.
 */
package imsdk.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Looper;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.im.bridge.AudioRecordManager;
import app.im.bridge.ImSessionManager;
import app.storage.CodecUtils;
import imsdk.TestSupport;
import imsdk.WirePeer;
import imsdk.data.group.IMGroupInfo;
import imsdk.data.group.IMMyselfGroup;
import imsdk.data.group.IMSDKGroup;
import imsdk.data.recentgroups.IMMyselfRecentGroups;
import sdkcore.im.protocol.CommandId;
import stub.chat.StubChatServer;

/** Jobs 17-20: groups, group info, group messages and events, recent groups (the library is "grp_a*"). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupsTest {
    /**
     * Started lazily by the first login and then reused, so every test and every WirePeer talks to
     * the same server instance.
     */
    private static StubChatServer server;
    /**
     * Copy-on-write because listener callbacks add entries from library threads while the test
     * thread reads and polls the list; each entry is a kind word, the group id and details, such
     * as "removed <id> grp_b3".
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /** The outcome of one call, for both listener kinds. */
    static final class Result implements IMMyself.OnActionListener, IMMyself.OnActionResultListener {
        /**
         * Each callback writes text before the volatile write to done, so once the polling thread
         * sees done as true it also sees that text.
         */
        volatile boolean done;
        String text;
        public void onSuccess() { text = "ok"; done = true; }
        /**
         * String.valueOf turns the value into text, so createGroup's success value, the new
         * group's id, arrives as the text.
         */
        public void onSuccess(Object value) { text = String.valueOf(value); done = true; }
        public void onFailure(String error) { text = error; done = true; }
    }

    /**
     * Returns "ok", a returned value or the failure message, so callers compare the outcome with
     * assertEquals whether the call succeeded or not.
     */
    static String await(Result r) {
        TestSupport.await(() -> r.done, 15);
        return r.text;
    }

    /** Inits and logs in the library as cid; waits until the group module is ready. */
    private void login(String cid) throws Exception {
        if (server == null) {
            server = TestSupport.startServer();
        }
        // Set before every login so the library connects to this stub's TCP port and sends files
        // to its HTTP port.
        System.setProperty("imsdk.server", "127.0.0.1:" + server.tcpPort());
        System.setProperty("imsdk.files", "http://127.0.0.1:" + server.httpPort());
        // Installed before logging in so that onInitialized, fired as the group module comes up,
        // is already recorded.
        IMMyselfGroup.setOnGroupEventsListener(new IMMyselfGroup.OnGroupEventsListener() {
            public void onAddedToGroup(String id, long t) { events.add("added " + id); }
            public void onCustomGroupInfoUpdated(String id, String info, long t) { events.add("custom " + id + " " + info); }
            public void onGroupDeletedByUser(String id, String user, long t) { events.add("deleted " + id + " " + user); }
            public void onGroupMemberUpdated(ArrayList<String> members, String id, long t) { events.add("members " + id + " " + members); }
            public void onGroupNameUpdated(String id, String name, long t) { events.add("name " + id + " " + name); }
            public void onInitialized() { events.add("init"); }
            public void onRemovedFromGroup(String id, String user, long t) { events.add("removed " + id + " " + user); }
        });
        TestSupport.login(cid, IMMyselfGroup::isInitialized);
    }

    private static WirePeer peer(String cid) throws Exception {
        // Opens a separate wire-level client for cid; callers close it with try-with-resources.
        return WirePeer.login(server.tcpPort(), cid, "secret2");
    }

    private static long me() {
        // The server's numeric uid of the user the library is logged in as, needed where wire
        // calls address A by uid.
        return ImSessionManager.getInstance().getUserId();
    }

    /**
     * Yields the new group's hex id on success or the error text, as with the second create in
     * createGroupAndLists.
     */
    private static String create(String name) {
        Result r = new Result();
        IMMyselfGroup.createGroup(name, r);
        return await(r);
    }

    private static String add(String groupId, String cid) {
        Result r = new Result();
        IMMyselfGroup.addMemeber(groupId, cid, r);
        return await(r);
    }

    /** What another user's client does to create a group: returns its id. */
    private static long wireCreate(WirePeer owner, String name) throws Exception {
        // The response's numeric teamid is what wire calls use; the library's id for the same
        // group is Long.toHexString of it.
        return owner.call(CommandId.IM_CMD_TEAM_CREATE, "teamtype", 1, "teamname", name).getLong("teamid");
    }

    /** What the owner's client does to add (or remove) a member: the change, the user notice, the group notice. */
    private static void wireMember(WirePeer owner, long team, long uid, String cid, boolean add) throws Exception {
        // The membership change is made first, then a user message of type 31 for add or 32 for
        // remove carrying the hex group id, then a group message of type 11 or 12 carrying the
        // member's cid: the same pushes that addAndRemoveMember shows the library sending.
        owner.call(add ? CommandId.IM_CMD_TEAM_ADD_MEMBER : CommandId.IM_CMD_TEAM_REMOVE_MEMBER, "teamid", team, "uid", uid);
        owner.call(CommandId.IM_CMD_IM_SEND_USER_MSG, "msgtype", add ? 31 : 32, "touid", uid, "msgcontent", Long.toHexString(team));
        wireTeamMsg(owner, team, add ? 11 : 12, cid);
    }

    /** The next group message of the given type that the peer gets. */
    private static JSONObject nextTeamMsg(WirePeer peer, int type) throws Exception {
        JSONObject push;
        // Pushes of other types are skipped, so waiting for type 12 passes over an earlier 11;
        // each wait is bounded by nextPush's limit of 5.
        do push = peer.nextPush(CommandId.IM_PUSH_CMD_IM_TEAM_MSG, 5); while (push.getInt("msgtype") != type);
        return push;
    }

    private static void wireTeamMsg(WirePeer from, long team, int type, String content) throws Exception {
        // Used both for chat text and to post the typed group notices that the library reacts to.
        from.call(CommandId.IM_CMD_IM_SEND_TEAM_MSG, "msgtype", type, "toteamid", team, "msgcontent", content);
    }

    /** Create, the lists, the info of a new group; a user owns one group at most. */
    @Test
    public void createGroupAndLists() throws Exception {
        login("grp_a1");
        String id = create("first");
        // A new group shows up both in the list of groups the user is in and in the list of groups
        // it owns.
        assertEquals(Arrays.asList(id), IMMyselfGroup.getMyGroupList());
        assertEquals(Arrays.asList(id), IMMyselfGroup.getMyOwnGroupIDList());
        assertTrue(IMMyselfGroup.isMyOwnGroup(id));
        IMGroupInfo info = IMSDKGroup.getGroupInfo(id);
        assertEquals("first", info.getGroupName());
        assertEquals("grp_a1", info.getOwnerCustomUserID());
        assertEquals(Arrays.asList("grp_a1"), info.getMemberList());
        assertEquals(200, info.getMaxUserCount());
        // Creating a second group fails because grp_a1 already owns one.
        assertEquals("You have already found a group.", create("second"));
    }

    /** A adds B and removes B again; B is told each time, by a notice to B and a message to the group. */
    @Test
    public void addAndRemoveMember() throws Exception {
        login("grp_a2");
        try (WirePeer b = peer("grp_b2")) {
            String id = create("members");
            assertEquals("ok", add(id, "grp_b2"));
            // Member order is the owner first, then members in the order they were added.
            assertEquals(Arrays.asList("grp_a2", "grp_b2"), IMSDKGroup.getGroupInfo(id).getMemberList());
            // B gets the user notice (31, the hex group id) before the group message (11, B's
            // cid).
            JSONObject notice = b.nextPush(CommandId.IM_PUSH_CMD_IM_USER_MSG, 5);
            assertEquals(31, notice.getInt("msgtype"));
            assertEquals(id, notice.getString("msgcontent"));
            JSONObject news = b.nextPush(CommandId.IM_PUSH_CMD_IM_TEAM_MSG, 5);
            assertEquals(11, news.getInt("msgtype"));
            assertEquals("grp_b2", news.getString("msgcontent"));
            // Adding a member that is already in the group is refused.
            assertEquals("Group already contain this member.", add(id, "grp_b2"));

            Result r = new Result();
            IMMyselfGroup.removeMember(id, "grp_b2", r);
            assertEquals("ok", await(r));
            assertEquals(Arrays.asList("grp_a2"), IMSDKGroup.getGroupInfo(id).getMemberList());
            // B is out of the group before the group is told, so B gets the notice only.
            assertEquals(32, b.nextPush(CommandId.IM_PUSH_CMD_IM_USER_MSG, 5).getInt("msgtype"));
            // The server itself confirms B left: B's list of team ids is empty.
            assertEquals(0, b.call(CommandId.IM_CMD_TEAM_GET_TEAM_IDS, "uid", b.uid).getJSONArray("teamidlist").length());
        }
    }

    /** B adds C and A, C leaves, B renames the group, removes A; B deletes another group: A is told each time. */
    @Test
    public void eventsWhenOthersAct() throws Exception {
        login("grp_a3");
        try (WirePeer b = peer("grp_b3"); WirePeer c = peer("grp_c3")) {
            long team = wireCreate(b, "b's");
            String id = Long.toHexString(team);
            wireMember(b, team, c.uid, "grp_c3", true);
            // C is added before A, which gives the member order b, c, a asserted below.
            wireMember(b, team, me(), "grp_a3", true);
            // A learns of the group only from the pushed notices, so the test waits for the
            // "added" event.
            TestSupport.await(() -> events.contains("added " + id), 10);
            assertTrue(IMMyselfGroup.isGroupInMyList(id));
            assertEquals("b's", IMSDKGroup.getGroupInfo(id).getGroupName());
            assertEquals("grp_b3", IMSDKGroup.getGroupInfo(id).getOwnerCustomUserID());
            assertEquals(Arrays.asList("grp_b3", "grp_c3", "grp_a3"), IMSDKGroup.getGroupInfo(id).getMemberList());

            // C leaves on its own and posts a type 14 message; the library then reports the
            // remaining members, [grp_b3, grp_a3].
            c.call(CommandId.IM_CMD_TEAM_REMOVE_MEMBER, "teamid", team, "uid", c.uid);
            wireTeamMsg(c, team, 14, "");
            TestSupport.await(() -> events.contains("members " + id + " [grp_b3, grp_a3]"), 10);

            // The server stores exinfo as Base64, and the "custom" event carries it decoded as
            // plain "custom".
            b.call(CommandId.IM_CMD_TEAM_SET_INFO, "teamid", team, "teamname", "renamed", "exinfo", CodecUtils.base64Encode("custom"));
            wireTeamMsg(b, team, 10, "");
            TestSupport.await(() -> events.contains("custom " + id + " custom"), 10);
            // Checked right after the wait without a wait of its own, so the name event is
            // expected no later than the custom one from the same type 10 message.
            assertTrue(events.contains("name " + id + " renamed"));

            // The removed event names B, who made the change, rather than A, who was removed.
            wireMember(b, team, me(), "grp_a3", false);
            TestSupport.await(() -> events.contains("removed " + id + " grp_b3"), 10);
            assertFalse(IMMyselfGroup.isGroupInMyList(id));

            long other = wireCreate(b, "doomed");
            wireMember(b, other, me(), "grp_a3", true);
            TestSupport.await(() -> events.contains("added " + Long.toHexString(other)), 10);
            wireTeamMsg(b, other, 13, "");
            b.call(CommandId.IM_CMD_TEAM_DELETE, "teamid", other);
            TestSupport.await(() -> events.contains("deleted " + Long.toHexString(other) + " grp_b3"), 10);
            // Empty because A was already removed from the first group before the second was
            // deleted.
            assertEquals(new ArrayList<String>(), IMMyselfGroup.getMyGroupList());
        }
    }

    /** A quits B's group (not its own); A deletes its own group (not B's); B is told. */
    @Test
    public void quitAndDelete() throws Exception {
        login("grp_a4");
        try (WirePeer b = peer("grp_b4")) {
            long team = wireCreate(b, "b's");
            String bGroup = Long.toHexString(team);
            wireMember(b, team, me(), "grp_a4", true);
            TestSupport.await(() -> IMMyselfGroup.isGroupInMyList(bGroup), 10);
            Result r = new Result();
            // Deleting a group A does not own is refused, and A stays a member until it quits.
            IMMyselfGroup.deleteGroup(bGroup, r);
            assertEquals("It is not your own group", await(r));
            r = new Result();
            IMMyselfGroup.quitGroup(bGroup, r);
            assertEquals("ok", await(r));
            assertFalse(IMMyselfGroup.isGroupInMyList(bGroup));
            // On the server, only B is left in the group.
            assertEquals(new JSONArray().put(b.uid).toString(),
                    b.call(CommandId.IM_CMD_TEAM_GET_MEMBERS, "teamid", team, "uid", b.uid).getJSONArray("uidlist").toString());
            // Quitting makes the library post a type 12 group message with A's cid, as wireMember
            // does on removal.
            assertEquals("grp_a4", nextTeamMsg(b, 12).getString("msgcontent"));

            String id = create("mine");
            assertEquals("ok", add(id, "grp_b4"));
            r = new Result();
            IMMyselfGroup.quitGroup(id, r);
            // An owner cannot quit its own group and has to delete it instead.
            assertEquals("Couldn't quit your owner Group.", await(r));
            r = new Result();
            IMMyselfGroup.deleteGroup(id, r);
            assertEquals("ok", await(r));
            assertEquals(new ArrayList<String>(), IMMyselfGroup.getMyGroupList());
            // B receives type 13 for the deletion, after which B's only team is the one it made
            // itself.
            nextTeamMsg(b, 13);
            assertEquals(new JSONArray().put(team).toString(),
                    b.call(CommandId.IM_CMD_TEAM_GET_TEAM_IDS, "uid", b.uid).getJSONArray("teamidlist").toString());
        }
    }

    /** Commit is seen by the others; changes made by the others arrive on request. */
    @Test
    public void groupInfoCommitAndUpdates() throws Exception {
        login("grp_a5");
        try (WirePeer b = peer("grp_b5"); WirePeer c = peer("grp_c5")) {
            String id = create("info");
            assertEquals("ok", add(id, "grp_b5"));
            // Back to the numeric team id for wire calls.
            long team = CodecUtils.parseHexLong(id);
            IMGroupInfo info = IMSDKGroup.getGroupInfo(id);
            // The setters change only this local object; nothing reaches the server until
            // commitGroupInfo.
            info.setGroupName("new name");
            info.setCustomGroupInfo("{\"topic\":\"tea\"}");
            Result r = new Result();
            info.commitGroupInfo(r);
            assertEquals("ok", await(r));
            JSONObject seen = b.call(CommandId.IM_CMD_TEAM_GET_INFO, "teamidlist", new JSONArray().put(team))
                    .getJSONArray("teaminfolist").getJSONObject(0);
            assertEquals("new name", seen.getString("teamname"));
            assertEquals("{\"topic\":\"tea\"}", CodecUtils.base64Decode(seen.getString("exinfo")));
            // The commit also posts a type 10 message to the group, which B must receive.
            nextTeamMsg(b, 10);

            // B changes the info directly with no notice, so A's info object stays stale until
            // requestUpdateGroupInfo fetches it.
            b.call(CommandId.IM_CMD_TEAM_SET_INFO, "teamid", team, "teamname", "by b", "exinfo", CodecUtils.base64Encode("b's"));
            r = new Result();
            info.requestUpdateGroupInfo(r);
            assertEquals("ok", await(r));
            assertEquals("by b", info.getGroupName());
            assertEquals("b's", info.getCustomGroupInfo());

            b.call(CommandId.IM_CMD_TEAM_ADD_MEMBER, "teamid", team, "uid", c.uid);
            r = new Result();
            // C was added on the wire with no notice, so A's member list changes only after this
            // request.
            info.requestUpdateMemberList(r);
            assertEquals("ok", await(r));
            assertEquals(Arrays.asList("grp_a5", "grp_b5", "grp_c5"), info.getMemberList());
        }
    }

    /** Text, bitmap and voice from A reach B; text, custom and bitmap from B reach A; the recent groups follow. */
    @Test
    public void groupMessagesAndRecentGroups() throws Exception {
        login("grp_a6");
        // Single-element arrays let the anonymous listeners and lambdas hand values back to the
        // test thread.
        Bitmap[] bitmap = new Bitmap[1];
        List<Double> received = new CopyOnWriteArrayList<>(), sentProgress = new CopyOnWriteArrayList<>();
        IMMyselfGroup.setOnGroupMessageListener(new IMMyselfGroup.OnGroupMessageListener() {
            public void onReceiveBitmap(Bitmap b, String id, String from, long t) { bitmap[0] = b; events.add("bitmap " + from); }
            public void onReceiveBitmapMessage(String id, String from, String msgId, long t) { events.add("bitmap message " + from); }
            public void onReceiveBitmapProgress(double p, String id, String from, long t) { received.add(p); }
            public void onReceiveCustomMessage(String m, String id, String from, long t) { events.add("custom " + from + " " + m); }
            public void onReceiveText(String m, String id, String from, long t) { events.add("text " + from + " " + m); }
        });
        int[] changes = new int[1];
        IMMyselfRecentGroups.setOnDataChangedListener(() -> changes[0]++);
        try (WirePeer b = peer("grp_b6")) {
            String id = create("chat");
            long team = CodecUtils.parseHexLong(id);
            assertEquals("ok", add(id, "grp_b6"));
            // Drops the events from login and the member add, so the list comparison below sees
            // only message events.
            events.clear();
            Result r = new Result();
            IMMyselfGroup.sendText(id, "hello group", r);
            Result quick = new Result();
            // A second send in the same second fails at once with the rate-limit text, while the
            // first one still succeeds.
            IMMyselfGroup.sendText(id, "too quick", quick);
            assertEquals("发送频率太快", await(quick));
            assertEquals("ok", await(r));
            assertEquals("hello group", nextTeamMsg(b, 0).getString("msgcontent"));

            Thread.sleep(1100); // local ids are in seconds: one send a second
            Result sent = new Result();
            Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            IMMyselfGroup.sendBitmap(red, id, 20, new IMMyself.OnActionProgressListener() {
                public void onSuccess() { sent.onSuccess(); }
                public void onFailure(String e) { sent.onFailure(e); }
                public void onProgress(double p) { sentProgress.add(p); }
            });
            assertEquals("ok", await(sent));
            // The first progress value is below 1.0, so progress is reported in steps rather than
            // only at the end; the list is printed if this fails.
            assertTrue(sentProgress.toString(), sentProgress.get(0) < 1.0);
            // The bitmap arrives as type 3, whose JSON content carries the 40-pixel width of the
            // sent bitmap.
            assertEquals(40, new JSONObject(nextTeamMsg(b, 3).getString("msgcontent")).getInt("width"));

            Thread.sleep(1100);
            byte[] amr = "#!AMR\n group voice".getBytes(StandardCharsets.US_ASCII);
            // Starting a recording creates the recorder task that recorder() reaches into for the
            // output path.
            assertTrue(IMMyselfGroup.startRecording(id));
            try (FileOutputStream out = new FileOutputStream(shadowOf(recorder()).getOutputPath())) {
                out.write(amr);
            }
            Result voice = new Result();
            IMMyselfGroup.stopRecording(true, 10, voice);
            // Runs whatever stopRecording posted to the main looper within 300 ms, so the upload
            // and send can go ahead.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals("ok", await(voice));
            // The voice message, type 2, carries a fileID whose downloaded bytes must equal
            // exactly what was written.
            assertArrayEquals(amr, download(new JSONObject(nextTeamMsg(b, 2).getString("msgcontent")).getString("fileID")));

            wireTeamMsg(b, team, 0, "hi all");
            wireTeamMsg(b, team, 100, "{\"cmd\":\"wave\"}");
            // The bitmap from B is an uploaded PNG announced by fileID, width and height.
            wireTeamMsg(b, team, 3, new JSONObject().put("fileID", TestSupport.upload(server, TestSupport.png(20, 10, Color.BLUE))).put("width", 20).put("height", 10).toString());
            TestSupport.await(() -> bitmap[0] != null, 15);
            // The bitmap-message notice comes before the bitmap callback, which fires only once
            // the image has been fetched; List.equals compares the copy-on-write list with
            // Arrays.asList element by element.
            assertEquals(Arrays.asList("text grp_b6 hi all", "custom grp_b6 {\"cmd\":\"wave\"}", "bitmap message grp_b6", "bitmap grp_b6"), events);
            assertEquals(1.0, received.get(received.size() - 1), 0);
            assertEquals(Color.BLUE, bitmap[0].getPixel(5, 5));

            assertEquals(Arrays.asList(id), IMMyselfRecentGroups.getGroupsList());
            // Five stored messages, newest first: B's bitmap (0), "hi all" (1), A's voice (2), A's
            // bitmap (3), "hello group" (4); B's custom message is not among them.
            assertEquals(5, IMMyselfRecentGroups.getChatMessageCount(id));
            assertEquals("hi all", IMMyselfRecentGroups.getGroupChatMessage(id, 1).getText());
            assertEquals("grp_a6", IMMyselfRecentGroups.getGroupChatMessage(id, 4).getFromCustomUserID());
            // Only received messages count as unread: B's text and bitmap make 2.
            assertEquals(2, IMMyselfRecentGroups.getUnreadChatMessageCount());
            assertTrue(changes[0] > 0);
            assertTrue(IMMyselfRecentGroups.clearUnreadChatMessage(id));
            assertEquals(0, IMMyselfRecentGroups.getUnreadChatMessageCount());
            int before = changes[0];
            assertTrue(IMMyselfRecentGroups.removeGroup(id));
            assertEquals(new ArrayList<String>(), IMMyselfRecentGroups.getGroupsList());
            // Removing the group fires exactly one change callback, and a second removal returns
            // false.
            assertEquals(before + 1, changes[0]);
            assertFalse(IMMyselfRecentGroups.removeGroup(id));
        }
        IMMyselfGroup.setOnGroupMessageListener(null);
        IMMyselfRecentGroups.setOnDataChangedListener(null);
    }

    /** The groups come from the server again at the next login, with one joined meanwhile and its texts sent meanwhile. */
    @Test
    public void groupsLoadedAtNextLogin() throws Exception {
        login("grp_a7");
        try (WirePeer b = peer("grp_b7")) {
            String mine = create("kept");
            long team = wireCreate(b, "joined offline");
            // Read before logout because me() reads the current session.
            long uid = me();
            IMMyself.logout();
            // A is added and the two texts are sent while A is offline, with no notices, so A can
            // learn of them only at the next login.
            b.call(CommandId.IM_CMD_TEAM_ADD_MEMBER, "teamid", team, "uid", uid);
            wireTeamMsg(b, team, 0, "Welcome");
            wireTeamMsg(b, team, 0, "second");
            events.clear();
            login("grp_a7");
            String joined = Long.toHexString(team);
            // The texts sent while A was offline arrive after login, newest at index 0.
            TestSupport.await(() -> IMMyselfRecentGroups.getChatMessageCount(joined) == 2, 10);
            assertEquals("second", IMMyselfRecentGroups.getGroupChatMessage(joined, 0).getText());
            assertEquals("Welcome", IMMyselfRecentGroups.getGroupChatMessage(joined, 1).getText());
            TestSupport.await(() -> events.contains("init"), 10);
            // The own group comes first, followed by the group joined while offline.
            assertEquals(Arrays.asList(mine, Long.toHexString(team)), IMMyselfGroup.getMyGroupList());
            assertEquals(Arrays.asList(mine), IMMyselfGroup.getMyOwnGroupIDList());
            assertEquals("joined offline", IMSDKGroup.getGroupInfo(Long.toHexString(team)).getGroupName());
            assertEquals(Arrays.asList("grp_b7", "grp_a7"), IMSDKGroup.getGroupInfo(Long.toHexString(team)).getMemberList());
        }
    }

    /** Not logged in, invalid group id, not the owner, member already in (above), not a member. */
    @Test
    public void groupErrors() throws Exception {
        login("grp_a8");
        try (WirePeer b = peer("grp_b8")) {
            long team = wireCreate(b, "b's");
            wireMember(b, team, me(), "grp_a8", true);
            String bGroup = Long.toHexString(team);
            TestSupport.await(() -> IMMyselfGroup.isGroupInMyList(bGroup), 10);
            // Adding a member to B's group, where A is only a member, is refused with this text.
            assertEquals("It is not a group in my list", add(bGroup, "grp_c8"));
            Result r = new Result();
            IMMyselfGroup.removeMember(bGroup, "grp_b8", r);
            assertEquals("It is not my own Group.", await(r));

            r = new Result();
            // "nogroup!" fails the group-id check itself, whereas "abc" below passes it and fails
            // only because A is not in such a group.
            IMMyselfGroup.sendText("nogroup!", "hi", r);
            assertEquals("非法groupID", await(r));
            Thread.sleep(1100); // one group text a second
            assertFalse(IMMyselfGroup.isGroupInMyList("nogroup!"));
            // No info object for an id that fails the check, whereas getGroupInfo("abc") below
            // does return one, and its request then fails with "IMSDK Error".
            assertNull(IMSDKGroup.getGroupInfo("nogroup!"));
            r = new Result();
            IMMyselfGroup.sendText("abc", "hi", r);
            assertEquals("It is not a group in my list.", await(r));

            r = new Result();
            IMSDKGroup.getGroupInfo("abc").requestUpdateGroupInfo(r);
            assertEquals("IMSDK Error", await(r));

            IMMyself.logout();
            // After logout, group calls fail with the module-not-initialized text.
            assertEquals("group module not initialized yet.", create("late"));
            // Waits past the one-text-a-second limit, so the failure below comes from the logout
            // rather than the rate limit.
            Thread.sleep(1100);
            r = new Result();
            IMMyselfGroup.sendText(bGroup, "hi", r);
            assertEquals("group module not initialized yet.", await(r));
        }
    }

    private static byte[] download(String fid) throws Exception {
        // Fetches a stored file by id from the stub's HTTP file endpoint.
        return new URL("http://127.0.0.1:" + server.httpPort() + "/file/get/" + fid).openStream().readAllBytes();
    }

    /** The recorder of the recording in progress (Robolectric's writes nothing: the test writes the file). */
    private static MediaRecorder recorder() throws Exception {
        // Reads the private fields "tasks" of AudioRecordManager and "recorder" of its first task
        // by reflection; this throws if no recording is in progress.
        Field tasks = AudioRecordManager.class.getDeclaredField("tasks");
        tasks.setAccessible(true);
        Object task = ((List<?>) tasks.get(AudioRecordManager.getInstance())).get(0);
        Field recorder = task.getClass().getDeclaredField("recorder");
        recorder.setAccessible(true);
        return (MediaRecorder) recorder.get(task);
    }

    /** A group info made with no group id: the info request tells its failure. */
    @Test
    public void groupInfoWithNoIdTellsItsFailure() throws Exception {
        // An IMGroupInfo built without a group id, used here after login.
        login("grp_a9");
        Result r = new Result();
        new IMGroupInfo().requestUpdateGroupInfo(r);
        assertEquals("IMSDK Error", await(r));
    }
}
