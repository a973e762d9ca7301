// Stand-in for the chat server, which can't be had: a small working replacement of its TCP command
// socket and HTTP file service, for local runs and tests. Binds 127.0.0.1 only.
package stub.chat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * TCP side: frames are a 4-byte big-endian length + UTF-8 JSON. Requests {cmd, seq, params} are
 * handled by {@link ChatState}; replies {cmd, seq, errcode, data} and pushes {cmd, seq:0, data}.
 */
public final class StubChatServer {
    private final ServerSocket tcp;
    private final FileService http;
    private final ChatState state = new ChatState();
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();

    public static StubChatServer start(int tcpPort, int httpPort) throws IOException {
        return new StubChatServer(tcpPort, httpPort);
    }

    private StubChatServer(int tcpPort, int httpPort) throws IOException {
        tcp = new ServerSocket(tcpPort, 50, InetAddress.getByName("127.0.0.1"));
        http = new FileService(httpPort, this);
        daemon(this::acceptLoop, "stub-chat-accept");
    }

    public int tcpPort() { return tcp.getLocalPort(); }

    public int httpPort() { return http.port(); }

    /** Sends a system text to (appKey, cid); returns its systemmsgid. Unknown user: IllegalArgumentException. */
    public long sendSystemText(String appKey, String cid, String text) {
        return state.sendSystemText(appKey, cid, text);
    }

    /** Feedbacks received on POST /feedback, each a map of the form fields (subject, message, appkey). */
    public List<Map<String, String>> feedbacks() { return http.feedbacks(); }

    /** Closes every client socket (the clients see a dropped connection). */
    public void dropConnections() {
        for (Conn c : conns) c.close();
    }

    public void stop() {
        try { tcp.close(); } catch (IOException ignored) { }
        http.stop();
        dropConnections();
    }

    private void acceptLoop() {
        while (!tcp.isClosed()) {
            try {
                Conn c = new Conn(tcp.accept());
                conns.add(c);
                daemon(c::run, "stub-chat-conn");
            } catch (IOException e) {
                // closed by stop(), or a failed accept: the loop condition decides
            }
        }
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /** One client connection; {@code account} is the session bound by a successful login. */
    final class Conn {
        private final Socket socket;
        private final DataOutputStream out;
        ChatState.Account account;
        boolean displaced;
        final Set<Long> unsynced = ConcurrentHashMap.newKeySet(); // teams of the last team list whose members were not asked yet

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        void run() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    state.handle(this, new JSONObject(new String(frame, StandardCharsets.UTF_8)));
                }
            } catch (Exception e) {
                // end of stream, dropped socket or a malformed frame: the connection ends
            } finally {
                close();
                state.disconnected(this);
                conns.remove(this);
            }
        }

        synchronized void send(JSONObject frame) {
            byte[] b = frame.toString().getBytes(StandardCharsets.UTF_8);
            try {
                out.writeInt(b.length);
                out.write(b);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    /** Usage: StubChatServer [tcpPort [httpPort]] (defaults 18000 and 8889; 0 = a free port). */
    public static void main(String[] args) throws Exception {
        StubChatServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18000,
                args.length > 1 ? Integer.parseInt(args[1]) : 8889);
        System.out.println("stub chat server: tcp 127.0.0.1:" + s.tcpPort() + " http 127.0.0.1:" + s.httpPort());
        new CountDownLatch(1).await();
    }
}
