/*
 * Runs the session lifecycle of IMMyself against a new StubChatServer for each test: app-key
 * check, register, login with a password check, reconnect after a dropped socket, auto login on
 * init, logout, and being logged in elsewhere. setUp installs Recorder as both the general and the
 * connection listener, so callbacks land in events as short strings that tests wait for. Calls
 * that take an OnActionListener report through Result, whose outcome stays null until a callback
 * arrives. The init and login helpers set the password "pw123", which the WirePeer logins in these
 * tests also use.
 */
package imsdk.data;

import static imsdk.TestSupport.APP_KEY;
import static imsdk.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.im.bridge.RelationsSettings;
import app.im.client.ConnectionManager;
import app.net.socket.TcpConnection;
import imsdk.TestSupport;
import imsdk.WirePeer;
import stub.chat.StubChatServer;

/** Jobs 1-6 through IMMyself against the stub server: init, register, login, auto login and reconnect, logout, conflict. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * A new server for each test, stopped in tearDown.
     */
    private StubChatServer server;
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // Two Recorder instances, both writing to the same events list.
        IMMyself.setListener(new Recorder());
        IMMyself.setOnConnectionChangedListener(new Recorder());
    }

    @After
    public void tearDown() {
        // Logging out before the server stops leaves no session for the next test.
        IMMyself.logout();
        server.stop();
    }

    @Test
    public void initChecksTheAppKeyAndKeepsTheUser() {
        Context app = RuntimeEnvironment.getApplication();
        // An invalid key makes init return false and leaves the error text in IMSDK.getLastError.
        assertFalse(IMMyself.init(app, "not-a-key", "sess_init"));
        assertEquals("非法appKey", IMSDK.getLastError());
        assertTrue(IMMyself.init(app, APP_KEY, "sess_init"));
        assertEquals(APP_KEY, IMSDK.getAppKey());
        assertEquals("sess_init", IMMyself.getCustomUserID());
        assertTrue(IMMyself.setPassword("pw123"));
        assertEquals("pw123", IMMyself.getPassword());
        // init and setPassword alone do not log in.
        assertEquals(IMMyself.LoginStatus.None, IMMyself.getLoginStatus());
    }

    @Test
    public void registerCreatesTheAccountAndRefusesATakenId() throws Exception {
        init("sess_reg");
        Result result = new Result();
        // A successful register also logs the user in and raises onActionSuccess with the id
        // "register".
        IMMyself.register(0, result);
        await(() -> result.outcome != null, 10);
        assertEquals("ok", result.outcome);
        assertTrue(IMMyself.isLogined());
        assertTrue(events.contains("success register"));

        // Logging in a raw peer and closing it at once creates the account, so registering the
        // same id must fail.
        WirePeer.login(server.tcpPort(), "sess_taken", "pw123").close();
        init("sess_taken");
        Result taken = new Result();
        IMMyself.register(0, taken);
        await(() -> taken.outcome != null, 10);
        assertEquals("Error code:102", taken.outcome);
        // A failed register leaves the status at None.
        assertEquals(IMMyself.LoginStatus.None, IMMyself.getLoginStatus());
    }

    @Test
    public void loginRegistersWhenNeededAndChecksThePassword() {
        init("sess_login");
        // The no-argument login returns at once in the Logining state, and it registers the user
        // when needed, as the "loginWithAutoRegister" event shows.
        IMMyself.login();
        assertEquals(IMMyself.LoginStatus.Logining, IMMyself.getLoginStatus());
        await(IMMyself::isLogined, 10);
        assertTrue(events.contains("success loginWithAutoRegister"));
        IMMyself.logout();

        IMMyself.setPassword("wrong1");
        Result wrong = new Result();
        IMMyself.login(true, 0, wrong);
        await(() -> wrong.outcome != null, 10);
        // A wrong password fails with this text and resets the status to None.
        assertEquals("Wrong Password", wrong.outcome);
        assertEquals(IMMyself.LoginStatus.None, IMMyself.getLoginStatus());

        IMMyself.setPassword("pw123");
        Result right = new Result();
        IMMyself.login(true, 0, right);
        await(() -> right.outcome != null, 10);
        assertEquals("ok", right.outcome);
        assertTrue(IMMyself.isLogined());
        // This overload reports its success under the id "login".
        assertTrue(events.contains("success login"));
    }

    @Test
    public void reconnectsAfterTheServerDropsTheSocket() {
        login("sess_drop");
        // When the server closes the sockets, the library reports onDisconnected(false),
        // reconnects by itself and stays logged in.
        server.dropConnections();
        await(() -> events.contains("reconnected"), 10);
        assertTrue(events.contains("disconnected false"));
        assertTrue(IMMyself.isLogined());
    }

    @Test
    public void autoLoginResumesTheSavedSessionOnInit() {
        login("sess_auto");
        IMMyself.logout();
        // With auto login off, init does not start a session even though a saved session exists.
        IMMyself.setAutoLogin(false);
        assertTrue(IMMyself.init(new ContextWrapper(RuntimeEnvironment.getApplication()), APP_KEY, "sess_auto"));
        assertEquals(IMMyself.LoginStatus.None, IMMyself.getLoginStatus());

        IMMyself.setAutoLogin(true);
        // With auto login on, init itself moves to AutoLogining, and both the auto-login and
        // auto-relogin callbacks follow.
        assertTrue(IMMyself.init(new ContextWrapper(RuntimeEnvironment.getApplication()), APP_KEY, "sess_auto"));
        assertEquals(IMMyself.LoginStatus.AutoLogining, IMMyself.getLoginStatus());
        await(() -> events.contains("autologin") && events.contains("autorelogin"), 10);
        assertTrue(IMMyself.isLogined());
    }

    @Test
    public void logoutEndsTheSessionAndClosesTheSocket() {
        login("sess_out");
        IMMyself.logout();
        assertEquals(IMMyself.LoginStatus.None, IMMyself.getLoginStatus());
        // logout sets the status at once, but the socket closes asynchronously, so its state is
        // awaited.
        await(() -> ConnectionManager.getInstance().getConnectionState() == TcpConnection.ConnectState.None, 10);
        assertFalse(IMMyself.isLogined());
    }

    @Test
    public void loginElsewhereIsToldThroughOnDisconnected() throws Exception {
        login("sess_twice");
        // A second login of the same user ends the library's session: onDisconnected(true) fires
        // and the status returns to None. The peer's socket is closed when the try block ends.
        try (WirePeer other = WirePeer.login(server.tcpPort(), "sess_twice", "pw123")) {
            await(() -> events.contains("disconnected true"), 10);
        }
        assertEquals(IMMyself.LoginStatus.None, IMMyself.getLoginStatus());
    }

    private void init(String user) {
        assertTrue(IMMyself.init(RuntimeEnvironment.getApplication(), APP_KEY, user));
        assertTrue(IMMyself.setPassword("pw123"));
    }

    private void login(String user) {
        init(user);
        // login() returns before the session is up; the wait below covers it.
        IMMyself.login();
        // a session login (reconnect, auto login) needs the setup id the first login fetches
        await(() -> IMMyself.isLogined() && RelationsSettings.getInstance().endTime != 0, 10);
    }

    private static final class Result implements IMMyself.OnActionListener {
        /**
         * Stays null until onSuccess or onFailure runs, which is what the tests poll for.
         */
        volatile String outcome;

        @Override
        public void onSuccess() {
            outcome = "ok";
        }

        @Override
        public void onFailure(String error) {
            outcome = error;
        }
    }

    /**
     * An inner class, so it can reach events. The message callbacks are empty because these tests
     * exchange no messages.
     */
    private final class Recorder implements IMMyself.IMMyselfListener, IMMyself.OnConnectionChangedListener {
        @Override
        public void onAutoReloginSuccess() {
            events.add("autorelogin");
        }

        @Override
        public void onDisconnected(boolean isNetworkConnect) {
            events.add("disconnected " + isNetworkConnect);
        }

        @Override
        public void onReconnected() {
            events.add("reconnected");
        }

        @Override
        public void onAutoLoginSuccess() {
            events.add("autologin");
        }

        @Override
        public void onActionSuccess(String id, long localSendTime) {
            events.add("success " + id);
        }

        @Override
        public void onActionFailure(String id, String msg, long localSendTime) {
            events.add("failure " + id + " " + msg);
        }

        @Override
        public void onReceiveText(String text, String fromUserID, long localSendTime) {
        }

        @Override
        public void onReceiveSystemText(String text, long localSendTime) {
        }

        @Override
        public void onReceiveBitmapProgress(double process, String contactUserID, String path, long localSendTime) {
        }

        @Override
        public void onReceiveBitmap(Bitmap bitmap, String contactUserID, String path, long localSendTime) {
        }

        @Override
        public void onReceiveBitmapMessage(String contactUserID, String path, long localSendTime) {
        }
    }

    @Test
    public void initAgainKeepsOneHeartbeat() {
        // The same user is initialized three times in a row.
        init("sess_beat");
        init("sess_beat");
        init("sess_beat");
        // each heartbeat step prints "heartbeat"; 80 s hold one step of one chain
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An autoflushing stream captures stdout; the finally block restores it even if idling the
        // looper throws.
        System.setOut(new PrintStream(out, true));
        try {
            // Advances the main looper's clock by 80 seconds and runs every task that falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(80));
        } finally {
            System.setOut(stdout);
        }
        // Exactly one "heartbeat" line means the repeated init calls left a single heartbeat chain
        // running.
        assertEquals(1, out.toString().lines().filter("heartbeat"::equals).count());
    }
}
