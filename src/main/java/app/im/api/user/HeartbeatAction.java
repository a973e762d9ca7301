package app.im.api.user;

import app.net.socket.NetworkCodes;
import sdkcore.im.protocol.CommandId;

/**
 * Keep-alive sent while logged in; the server only answers it.
 */
public final class HeartbeatAction extends NetworkCodes {
    public HeartbeatAction() {
        this.commandCode = CommandId.IM_CMD_USER_HEARTBEAT.getValue();
    }

    /**
     * The heartbeat request has no parameters beyond its command code.
     */
    @Override
    public final void buildParams() {
    }
}
