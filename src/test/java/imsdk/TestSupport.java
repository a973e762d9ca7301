package imsdk;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import imsdk.data.IMMyself;
import stub.chat.StubChatServer;

/** Starts the stub chat server, points the library at it, and waits while the main looper runs. */
public final class TestSupport {
    public static final String APP_KEY = "abcdefghijklmnopqrstuvwx";

    private TestSupport() {
    }

    /** A new stub server on free ports, with the settings pointed at it. */
    public static StubChatServer startServer() throws Exception {
        StubChatServer server = StubChatServer.start(0, 0);
        // Points the library at the stub before any init, with the same settings the launcher's
        // "server" and "files" extras set.
        System.setProperty("imsdk.server", "127.0.0.1:" + server.tcpPort());
        System.setProperty("imsdk.files", "http://127.0.0.1:" + server.httpPort());
        return server;
    }

    /** Initialises the library as the given user, logs in with "secret1" and waits until ready holds. */
    public static void login(String cid, BooleanSupplier ready) {
        IMMyself.init(RuntimeEnvironment.getApplication(), APP_KEY, cid);
        IMMyself.setPassword("secret1");
        // No listener is passed; the caller's ready condition decides when the login counts as
        // done.
        IMMyself.login(false, 0, null);
        await(ready, 15);
    }

    /** Runs the main looper until the condition holds; fails after the given seconds. */
    public static void await(BooleanSupplier condition, long seconds) {
        // E.g. 15 seconds gives a deadline 15000 ms ahead.
        long deadline = System.currentTimeMillis() + seconds * 1000;
        while (true) {
            // Idling the main looper on each pass runs the callbacks that other threads have
            // posted. Without it, listeners on the main thread never fire.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so one that holds on the last pass
            // still succeeds.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in " + seconds + " s");
            }
            try {
                // A short sleep gives worker threads time between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A PNG of one colour. */
    public static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** What a peer's client does with a file: put it on the server's file service; returns its id. */
    public static String upload(StubChatServer server, byte[] data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.httpPort() + "/file/put").openConnection();
        c.setDoOutput(true);
        // A single-part multipart body with boundary XyZ, carrying the file as the field "file".
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (DataOutputStream out = new DataOutputStream(c.getOutputStream())) {
            out.writeBytes("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f\"\r\n\r\n");
            out.write(data);
            out.writeBytes("\r\n--XyZ--\r\n");
        }
        // The service answers with JSON whose "fid" is the file's id.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("fid");
    }
}
