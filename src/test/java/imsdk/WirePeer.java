/*
 * Speaks the chat protocol over a raw TCP socket as one extra user, writing and reading
 * length-prefixed UTF-8 JSON frames. A daemon reader thread parses every incoming frame and routes
 * it by its "seq" value: zero or missing goes to the push queue, and any other value goes to that
 * sequence number's reply queue. request numbers and writes each frame under the object's lock,
 * then blocks on the queue for its own number. call adds a check on errcode, and nextPush picks
 * out pushes of one command. uid is filled only by login.
 */
package imsdk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.storage.CodecUtils;
import sdkcore.im.protocol.CommandId;

/** A second user in a test: speaks the chat protocol to the stub server directly. */
public final class WirePeer implements AutoCloseable {
    /**
     * uid stays 0 when a peer is built with the constructor alone; login sets it from the register
     * reply.
     */
    public long uid;
    private final Socket socket;
    private final DataOutputStream out;
    /**
     * Both the reader thread and request use computeIfAbsent, so whichever side comes first
     * creates the queue and a reply that arrives before its waiter is still kept.
     */
    private final Map<Long, BlockingQueue<JSONObject>> replies = new ConcurrentHashMap<>();
    private final BlockingQueue<JSONObject> pushes = new LinkedBlockingQueue<>();
    /**
     * seq is guarded by this. The first request gets 1, so a request number never collides with
     * the 0 that marks a push.
     */
    private long seq;

    public WirePeer(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        out = new DataOutputStream(socket.getOutputStream());
        Thread reader = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    // Each frame is a 4-byte big-endian length, as readInt reads it, followed by
                    // that many bytes of JSON.
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    JSONObject json = new JSONObject(new String(frame, StandardCharsets.UTF_8));
                    // optLong gives 0 when seq is absent, so such a frame is treated as a push.
                    long id = json.optLong("seq");
                    (id == 0 ? pushes : replies.computeIfAbsent(id, k -> new LinkedBlockingQueue<>())).add(json);
                }
            } catch (Exception e) {
                // closed
            }
        });
        // The daemon flag keeps this thread from holding the JVM open. The thread ends once the
        // socket closes and the read throws.
        reader.setDaemon(true);
        reader.start();
    }

    /** Registers (or logs in) the user with the one-key login. */
    public static WirePeer login(int port, String cid, String password) throws Exception {
        WirePeer peer = new WirePeer(port);
        // The password travels as the hex MD5 of the plain text, and the uid comes from the
        // reply's data object.
        peer.uid = peer.call(CommandId.IM_CMD_USER_REGISTER, "platform", "a", "cid", cid,
                "password", CodecUtils.md5HexOfString(password), "appkey", TestSupport.APP_KEY).getLong("uid");
        return peer;
    }

    /** Sends a request and returns its reply frame ({cmd, seq, errcode, data}). */
    public JSONObject request(CommandId cmd, Object... keysAndValues) throws Exception {
        JSONObject params = new JSONObject();
        // Arguments are read as key/value pairs, so ("teamid", 5, "uid", 7) becomes
        // {"teamid":5,"uid":7}. An odd count throws on the last key, and a key that is not a
        // String throws a ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        long id;
        // Taking the number and writing the frame under one lock keeps frames from several threads
        // from interleaving on the stream.
        synchronized (this) {
            id = ++seq;
            byte[] frame = new JSONObject().put("cmd", cmd.getValue()).put("seq", id).put("params", params)
                    .toString().getBytes(StandardCharsets.UTF_8);
            out.writeInt(frame.length);
            out.write(frame);
            out.flush();
        }
        // A reply that does not arrive within 10 s makes the test fail rather than hang.
        JSONObject reply = replies.computeIfAbsent(id, k -> new LinkedBlockingQueue<>()).poll(10, TimeUnit.SECONDS);
        if (reply == null) {
            throw new AssertionError("no reply to " + cmd);
        }
        return reply;
    }

    /** Sends a request that must succeed and returns its data. */
    public JSONObject call(CommandId cmd, Object... keysAndValues) throws Exception {
        JSONObject reply = request(cmd, keysAndValues);
        // A reply without errcode reads as 0 and counts as success.
        if (reply.optLong("errcode") != 0) {
            throw new AssertionError(cmd + " failed: " + reply);
        }
        // A missing data object becomes an empty one, so callers that read a field get a
        // JSONException naming the key.
        return reply.optJSONObject("data") == null ? new JSONObject() : reply.getJSONObject("data");
    }

    /** The next push of the given command, waiting up to the given seconds; null if none came. */
    public JSONObject nextPush(CommandId cmd, long seconds) throws InterruptedException {
        long deadline = System.currentTimeMillis() + seconds * 1000;
        // Each poll waits for the time that is left, but at least 1 ms. Pushes of other commands
        // are taken off the queue and dropped, so a later nextPush will not see them.
        for (JSONObject push; (push = pushes.poll(Math.max(1, deadline - System.currentTimeMillis()),
                TimeUnit.MILLISECONDS)) != null; ) {
            if (push.optInt("cmd") == cmd.getValue()) {
                // This returns null when the matching push carries no data object.
                return push.optJSONObject("data");
            }
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        // Closing the socket makes the reader's blocking read throw, which ends its thread.
        socket.close();
    }
}
