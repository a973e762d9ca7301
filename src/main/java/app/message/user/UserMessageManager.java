/*
 * Process-wide cache of UserMessage objects for the logged-in user, using the three maps inherited
 * from MessageCache. Each method first compares currentUid, captured when the manager was created,
 * with the session's current user id and fails on a zero or a mismatch. After an account change,
 * reset() must run to bind a manager to the new user. Getters return the cached object for their
 * key, or create one, fill its ids, load it with readFromFile and cache it. moveToSent rekeys a
 * local message once the server assigns its msgId.
 */
package app.message.user;

import app.im.bridge.ImSessionManager;
import app.im.bridge.RecordSendHandler;
import app.message.base.MessageCache;
import app.user.UserInfoManager;
import app.emoji.panel.EmoticonText;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserMessageManager extends MessageCache {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built manager
     * to other threads.
     */
    private static volatile UserMessageManager instance;

    public static UserMessageManager getInstance() {
        if (instance == null) {
            synchronized (UserMessageManager.class) {
                if (instance == null) {
                    instance = new UserMessageManager();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces the singleton unconditionally; the new manager captures the current session user id
     * and starts with empty maps, while callers still holding the old one keep its maps.
     */
    public static void reset() {
        synchronized (UserMessageManager.class) {
            instance = new UserMessageManager();
        }
    }

    /**
     * Keyed by sender name and msgid, e.g. a fromuid resolving to "alice" with msgid 42 gives
     * "alice_42", the same key getReceivedMessage uses. A cache hit returns the existing object
     * without reading the JSON again. A new one is built from the JSON and is not loaded from
     * file.
     */
    public final UserMessage getMessageFromJson(JSONObject message) {
        if (this.currentUid == 0) {
            EmoticonText.logError();
            return null;
        } else if (this.currentUid != ImSessionManager.getInstance().getUserId()) {
            EmoticonText.logError();
            return null;
        } else if (message == null) {
            EmoticonText.logError();
            return null;
        } else if (!(message instanceof JSONObject)) {
            EmoticonText.logError();
            return null;
        } else {
            long fromUid;
            long messageId;
            try {
                fromUid = message.getLong("fromuid");
                messageId = message.getLong("msgid");
            } catch (JSONException exc) {
                exc.printStackTrace();
                EmoticonText.logError();
                return null;
            }
            UserMessage userMessage;
            if (fromUid == 0) {
                EmoticonText.logError();
                return null;
            } else if (messageId == 0) {
                EmoticonText.logError();
                return null;
            } else {
                String nameById = UserInfoManager.getInstance().getNameById(fromUid);
                if (RecordSendHandler.checkUserId(nameById)) {
                    String key = nameById + "_" + messageId;
                    userMessage = (UserMessage) this.receivedMessages.get(key);
                    if (userMessage != null) {
                        return userMessage;
                    }
                    userMessage = new UserMessage(message);
                    this.receivedMessages.put(key, userMessage);
                    return userMessage;
                }
                EmoticonText.logError();
                return null;
            }
        }
    }

    /**
     * Looks up an unsent message by local id. The key is only the local id, so a hit returns the
     * cached message whatever peerId is passed. A new message gets the current user's name as
     * sender and is cached even when readFromFile fails.
     */
    public final UserMessage getMessageByPeer(String peerId, long localId) {
        if (this.currentUid == 0) {
            EmoticonText.logError();
            return null;
        } else if (this.currentUid != ImSessionManager.getInstance().getUserId()) {
            EmoticonText.logError();
            return null;
        } else if (RecordSendHandler.checkUserId(peerId)) {
            String key = Long.toString(localId);
            UserMessage userMessage = (UserMessage) this.localMessages.get(key);
            if (userMessage != null) {
                return userMessage;
            }
            userMessage = new UserMessage();
            userMessage.senderId = ImSessionManager.getInstance().getCachedName();
            userMessage.peerId = peerId;
            userMessage.localId = localId;
            userMessage.readFromFile();
            this.localMessages.put(key, userMessage);
            return userMessage;
        } else {
            EmoticonText.logError();
            return null;
        }
    }

    /**
     * A zero msgId is rejected because generateLocalFullPath cannot name a received message
     * without one. The current user becomes peerId, since they are the receiver.
     */
    public final UserMessage getReceivedMessage(String senderId, long msgId) {
        if (this.currentUid == 0) {
            EmoticonText.logError();
            return null;
        } else if (this.currentUid != ImSessionManager.getInstance().getUserId()) {
            EmoticonText.logError();
            return null;
        } else if (RecordSendHandler.checkUserId(senderId)) {
            if (msgId != 0) {
                String key = senderId + "_" + msgId;
                UserMessage userMessage = (UserMessage) this.receivedMessages.get(key);
                if (userMessage != null) {
                    return userMessage;
                }
                userMessage = new UserMessage();
                userMessage.senderId = senderId;
                userMessage.msgId = msgId;
                userMessage.peerId = ImSessionManager.getInstance().getCachedName();
                // Received messages share receivedMessages with getMessageFromJson under the same
                // key shape, so both paths yield one object.
                userMessage.outgoing = true;
                userMessage.readFromFile();
                this.receivedMessages.put(key, userMessage);
                return userMessage;
            }
            EmoticonText.logError();
            return null;
        } else {
            EmoticonText.logError();
            return null;
        }
    }

    /**
     * Messages that already have a server msgId, cached in sentMessages by "<peer>_<msgId>".
     */
    public final UserMessage getSentMessage(String peerId, long msgId) {
        if (this.currentUid == 0) {
            EmoticonText.logError();
            return null;
        } else if (this.currentUid != ImSessionManager.getInstance().getUserId()) {
            EmoticonText.logError();
            return null;
        } else if (RecordSendHandler.checkUserId(peerId)) {
            if (msgId != 0) {
                // E.g. peer "bob" with msgId 42 gives "bob_42". A message moved here by moveToSent
                // is found under this key.
                String key = peerId + "_" + msgId;
                UserMessage userMessage = (UserMessage) this.sentMessages.get(key);
                if (userMessage != null) {
                    return userMessage;
                }
                userMessage = new UserMessage();
                userMessage.senderId = ImSessionManager.getInstance().getCachedName();
                userMessage.peerId = peerId;
                userMessage.msgId = msgId;
                userMessage.readFromFile();
                this.sentMessages.put(key, userMessage);
                return userMessage;
            }
            EmoticonText.logError();
            return null;
        } else {
            EmoticonText.logError();
            return null;
        }
    }

    /**
     * Once a local message gets its server msgId it is rekeyed from the local-id map to
     * sentMessages; both ids must be non-zero.
     */
    public final void moveToSent(UserMessage userMessage) {
        if (this.currentUid == 0) {
            EmoticonText.logError();
        } else if (this.currentUid != ImSessionManager.getInstance().getUserId()) {
            EmoticonText.logError();
        } else if (userMessage == null) {
            EmoticonText.logError();
        } else if (userMessage.outgoing) {
            EmoticonText.logError();
        } else if (userMessage.localId == 0) {
            EmoticonText.logError();
        } else if (userMessage.msgId == 0) {
            EmoticonText.logError();
        } else if (RecordSendHandler.checkUserId(userMessage.peerId)) {
            // The object is stored under "<peer>_<msgId>" before the local key is removed.
            // Afterwards getSentMessage(peer, msgId) returns it, while getMessageByPeer with the
            // old local id builds a fresh object from file.
            String localKey = Long.toString(userMessage.localId);
            String key = userMessage.peerId + "_" + userMessage.msgId;
            this.sentMessages.put(key, userMessage);
            this.localMessages.remove(localKey);
        } else {
            EmoticonText.logError();
        }
    }
}
