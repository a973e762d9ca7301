package app.message.base;

import app.im.bridge.ImSessionManager;

import java.util.HashMap;

public class MessageCache {
    /**
     * Captured once at construction; managers compare it with the live session id to reject use
     * after the user changes.
     */
    public long currentUid = ImSessionManager.getInstance().getUserId();
    /**
     * localMessages is keyed by local id, sentMessages and receivedMessages by "<user>_<msgId>".
     */
    protected HashMap<String, BaseMessage> localMessages = new HashMap<>();
    protected HashMap<String, BaseMessage> sentMessages = new HashMap<>();
    protected HashMap<String, BaseMessage> receivedMessages = new HashMap<>();
}
