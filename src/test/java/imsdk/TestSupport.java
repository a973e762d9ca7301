package imsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import stub.chat.StubChatServer;

/** Starts the stub chat server, points the library at it, and waits while the main looper runs. */
public final class TestSupport {
    public static final String APP_KEY = "abcdefghijklmnopqrstuvwx";

    private TestSupport() {
    }

    /** A new stub server on free ports, with the settings pointed at it. */
    public static StubChatServer startServer() throws Exception {
        StubChatServer server = StubChatServer.start(0, 0);
        System.setProperty("imsdk.server", "127.0.0.1:" + server.tcpPort());
        System.setProperty("imsdk.files", "http://127.0.0.1:" + server.httpPort());
        return server;
    }

    /** Runs the main looper until the condition holds; fails after the given seconds. */
    public static void await(BooleanSupplier condition, long seconds) {
        long deadline = System.currentTimeMillis() + seconds * 1000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in " + seconds + " s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
