package app.net.socket;

/**
 * States of the chat socket.
 */
public final class TcpConnection {
    public enum ConnectState {
        /**
         * None is the initial state and the state after a failed connect, a lost socket or a
         * disconnect.
         */
        None, Connecting, Connected
    }

    private TcpConnection() {
    }
}
