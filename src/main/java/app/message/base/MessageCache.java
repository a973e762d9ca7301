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
     * messages is keyed by local id, groupMessages and cache by "<user>_<msgId>".
     */
    protected HashMap<String, BaseMessage> messages = new HashMap<>();
    protected HashMap<String, BaseMessage> groupMessages = new HashMap<>();
    protected HashMap<String, BaseMessage> cache = new HashMap<>();
}
