/*
 * Singleton that owns one TCP socket to the chat server. State changes are made on the main thread
 * and bump generation. Socket work (close, connect, frame writes) runs in order on a single io
 * thread, and each connection gets its own reader thread that hands decoded frames to dispatch.
 * sendCommand numbers each request and keeps it in pending. Whichever of reply, timeout, write
 * failure or close removes it first delivers its only outcome.
 */
package app.im.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import am.b.a.user.LoginConflictNotify;
import am.core.base.service.socket.PushHandler;
import app.config.ConfigStore;
import app.core.AppContext;
import app.emoji.panel.EmoticonText;
import app.im.message.MessageReceiver;
import app.im.message.SystemMsgPushHandler;
import app.im.message.TeamMsgPushHandler;
import app.net.socket.NetworkCodes;
import app.net.socket.TcpConnection;
import app.storage.NotificationCenter;

/**
 * The chat socket. Requests and replies are length-prefixed JSON frames
 * ({"cmd","seq","params"} / {"cmd","seq","errcode","data"}); a frame with seq 0 is a push and goes
 * to the handler of its command. Every state change is posted as "SOCKET_UPDATED"; replies and
 * pushes are handed on on the main thread.
 */
public final class ConnectionManager {
    /**
     * Added to a configured address that has no ":port" part.
     */
    private static final int DEFAULT_PORT = 18000;
    private static final ConnectionManager instance = new ConnectionManager();

    /**
     * A single thread keeps close, connect and writes in submission order, so a reconnect's close
     * always runs before its connect.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Filled once in start, then only read when pushes are dispatched.
     */
    private final Map<Integer, PushHandler> handlers = new HashMap<Integer, PushHandler>();
    /**
     * Concurrent because the main, io and reader threads all remove from it.
     */
    private final Map<Long, NetworkCodes> pending = new ConcurrentHashMap<Long, NetworkCodes>();
    /**
     * Volatile so that sendCommand sees the latest value written on the main thread.
     */
    private volatile TcpConnection.ConnectState state = TcpConnection.ConnectState.None;
    private Socket socket;
    private DataOutputStream output;
    /**
     * Guarded by this and incremented before use, so no request gets seq 0, the value that marks a
     * push.
     */
    private long seq;
    private String domain;
    private String ip;
    private String host;
    private String backupIp;
    private long uid;
    private long sessionId;
    /** Counts reconnects and disconnects; a state from an older connection is dropped. */
    private int generation;

    private ConnectionManager() {
    }

    public static ConnectionManager getInstance() {
        return instance;
    }

    public void setDomain(String value) {
        domain = value;
    }

    public void setIp(String value) {
        ip = value;
    }

    public void setHost(String value) {
        host = value;
    }

    public void setBackupIp(String value) {
        backupIp = value;
    }

    public void setUid(long value) {
        uid = value;
    }

    public void setSessionId(long value) {
        sessionId = value;
    }

    public TcpConnection.ConnectState getConnectionState() {
        return state;
    }

    /** Registers the push handlers and connects. */
    public synchronized void start() {
        // Handlers are registered only on the first start; a later start just reconnects.
        if (handlers.isEmpty()) {
            for (PushHandler handler : new PushHandler[] {new MessageReceiver(), new TeamMsgPushHandler(),
                    new SystemMsgPushHandler(), new LoginConflictNotify()}) {
                // A handler whose commandId repeats an earlier one replaces it.
                handlers.put(handler.commandId, handler);
            }
        }
        reconnect();
    }

    public void stop() {
        disconnect();
    }

    public void login() {
        // Does nothing while Connecting or Connected.
        if (state == TcpConnection.ConnectState.None) {
            reconnect();
        }
    }

    /**
     * Drops the socket and opens a new one, unless a connection is already being opened. Like the
     * other state changes, it is called on the main thread.
     */
    public void reconnect() {
        if (state == TcpConnection.ConnectState.Connecting) {
            return;
        }
        // The captured generation lets postState drop the result of a connect that a later
        // reconnect or disconnect has replaced.
        final int current = ++generation;
        // Set before the io work is queued, so a second reconnect made meanwhile returns early.
        setState(TcpConnection.ConnectState.Connecting);
        io.execute(new Runnable() {
            @Override
            public void run() {
                // close fails every still-pending command before the new socket is opened.
                close();
                connect(current);
            }
        });
    }

    /** Closes the socket; nothing reconnects by itself. */
    public void disconnect() {
        // Bumped before closing, so a connect still running on the io thread cannot later report
        // Connected.
        ++generation;
        io.execute(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
        setState(TcpConnection.ConnectState.None);
    }

    public void sendCommand(final NetworkCodes command) {
        final long id;
        final byte[] frame;
        synchronized (this) {
            // Numbered inside the lock so that concurrent senders get distinct, increasing ids; a
            // command that fails to build still uses up a number.
            id = ++seq;
            try {
                frame = new JSONObject().put("cmd", command.commandCode).put("seq", id)
                        .put("params", command.params).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                fail(command, NetworkCodes.ErrorType.SendError);
                return;
            }
        }
        // A command rejected here has its failure posted to the main thread rather than called
        // directly.
        if (state != TcpConnection.ConnectState.Connected) {
            fail(command, NetworkCodes.ErrorType.SendError);
            return;
        }
        // Registered before the timeout and the write are queued, so even a fast reply finds the
        // command.
        pending.put(id, command);
        // The timeout fires only if the id is still pending; after a reply, write failure or close
        // it finds nothing.
        AppContext.postDelayed(command.getTimeoutSeconds(), new Runnable() {
            @Override
            public void run() {
                if (pending.remove(id) != null) {
                    command.onFailed(NetworkCodes.ErrorType.Timeout, 0, null);
                }
            }
        });
        io.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Frame layout: a 4-byte big-endian length, then the UTF-8 JSON; for example,
                    // 30 bytes of JSON go out as 34 bytes.
                    output.writeInt(frame.length);
                    output.write(frame);
                    output.flush();
                } catch (IOException | NullPointerException e) {
                    if (pending.remove(id) != null) {
                        fail(command, NetworkCodes.ErrorType.SendError);
                    }
                }
            }
        });
    }

    /**
     * Failure is delivered on the main thread with error code 0 and no data, the same as the
     * timeout path.
     */
    private void fail(final NetworkCodes command, final NetworkCodes.ErrorType type) {
        AppContext.post(new Runnable() {
            @Override
            public void run() {
                command.onFailed(type, 0, null);
            }
        });
    }

    private void setState(TcpConnection.ConnectState value) {
        state = value;
        NotificationCenter.getInstance().postNotificationName("SOCKET_UPDATED");
    }

    /** Sets the state found on the io thread, unless the connection was replaced meanwhile. */
    private void postState(final int forGeneration, final TcpConnection.ConnectState value) {
        AppContext.post(new Runnable() {
            @Override
            public void run() {
                // Example: a connect started as generation 3 that finishes after disconnect moved
                // generation to 4 sets no state.
                if (forGeneration == generation) {
                    setState(value);
                }
            }
        });
    }

    /** The setting's address when it is given, else the addresses written in the code. */
    private ArrayList<String> addresses() {
        ArrayList<String> list = new ArrayList<String>();
        // A configured server overrides all four fields and is used as written, without the
        // default port added.
        if (ConfigStore.getServer() != null) {
            list.add(ConfigStore.getServer());
            return list;
        }
        // Tried in the order ip, domain, host, backupIp, skipping nulls; a host "chat" becomes
        // "chat:18000".
        for (String address : new String[] {ip, domain, host, backupIp}) {
            if (address != null) {
                list.add(address.contains(":") ? address : address + ":" + DEFAULT_PORT);
            }
        }
        return list;
    }

    /** Runs on the io thread. */
    private void connect(int current) {
        for (String address : addresses()) {
            // Split at the last colon, so the port is whatever follows it.
            int colon = address.lastIndexOf(':');
            Socket candidate = new Socket();
            try {
                // Each address gets a 5000 ms connect timeout; the first success wins and the
                // remaining addresses are not tried.
                candidate.connect(new InetSocketAddress(address.substring(0, colon),
                        Integer.parseInt(address.substring(colon + 1))), 5000);
                // socket and output are only written on the io thread, so writes queued after this
                // see the new stream.
                socket = candidate;
                output = new DataOutputStream(candidate.getOutputStream());
                // The reader is given this socket and generation so that, when it ends, it can
                // tell whether it is still the current connection.
                startReader(candidate, current);
                postState(current, TcpConnection.ConnectState.Connected);
                return;
            } catch (IOException e) {
                EmoticonText.logError();
            }
        }
        // A short pause keeps a reconnect that answers None from spinning.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Reached when every address failed or none was set; an empty list goes straight to the
        // pause.
        postState(current, TcpConnection.ConnectState.None);
    }

    /** Runs on the io thread. */
    private void close() {
        // The fields are cleared first, so writes queued afterwards fail at once on the null
        // output.
        Socket old = socket;
        socket = null;
        output = null;
        if (old != null) {
            try {
                old.close();
            } catch (IOException e) {
                EmoticonText.logError();
            }
        }
        // Iterates over a copy of the keys; ids already taken by a reply or timeout come back null
        // and are skipped.
        for (Long id : new ArrayList<Long>(pending.keySet())) {
            NetworkCodes command = pending.remove(id);
            if (command != null) {
                fail(command, NetworkCodes.ErrorType.SendError);
            }
        }
    }

    private void startReader(final Socket connection, final int current) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DataInputStream input = new DataInputStream(connection.getInputStream());
                    while (true) {
                        // readFully blocks until the whole frame has arrived.
                        byte[] frame = new byte[input.readInt()];
                        input.readFully(frame);
                        dispatch(new JSONObject(new String(frame, StandardCharsets.UTF_8)));
                    }
                } catch (IOException | JSONException e) {
                    io.execute(new Runnable() {
                        @Override
                        public void run() {
                            // After a deliberate close or reconnect the field no longer points at
                            // this socket, so only an unexpected loss closes and reports None.
                            if (socket == connection) {
                                close();
                                postState(current, TcpConnection.ConnectState.None);
                            }
                        }
                    });
                }
            }
        }, "chat-socket").start();
    }

    private void dispatch(JSONObject frame) {
        final JSONObject data = frame.optJSONObject("data");
        final long errorCode = frame.optLong("errcode");
        long id = frame.optLong("seq");
        // A nonzero seq is a reply and takes its command out of pending, so a late or duplicate
        // reply finds nothing. Seq 0 is a push routed by its cmd.
        final NetworkCodes command = id == 0 ? null : pending.remove(id);
        final PushHandler handler = id == 0 ? handlers.get(frame.optInt("cmd")) : null;
        // Unknown pushes, and replies to commands that already timed out or failed, are dropped.
        if (command == null && handler == null) {
            return;
        }
        AppContext.post(new Runnable() {
            @Override
            public void run() {
                if (command != null) {
                    command.onReply(errorCode, data);
                } else {
                    // A push without a data object gets an empty one, so handlers here are not
                    // passed null.
                    handler.onMessage(data == null ? new JSONObject() : data);
                }
            }
        });
    }
}
