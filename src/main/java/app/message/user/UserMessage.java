/*
 * One-to-one chat message for the logged-in user. It is either built empty and filled in by
 * UserMessageManager, or built from a server JSON record. generateLocalFullPath places its file by
 * the current user id, the other party's name, and a name taken from the server msgId or, before
 * one exists, the local id. readFromFile loads that file and sets state from whether a msgId was
 * found. getChatMessage lazily wraps Normal messages in an IMUserChatMessage, and MessageType maps
 * wire type numbers to enum constants.
 */
package app.message.user;

import app.storage.CodecUtils;
import app.im.bridge.ImSessionManager;
import app.message.base.BaseMessage;
import app.user.UserInfoManager;
import app.emoji.panel.EmoticonText;

import android.util.SparseArray;

import imsdk.data.recentcontacts.IMUserChatMessage;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserMessage extends BaseMessage {
    /**
     * Static, so one slot serves every instance; it points at a message only while getChatMessage
     * constructs its IMUserChatMessage and is null otherwise.
     */
    public static UserMessage pendingInstance;
    /**
     * 0 after construction or after reading a file that has a server msgId; -1 after reading one
     * without.
     */
    public int state;
    public String peerId = "";
    public MessageType type = MessageType.Normal;
    private IMUserChatMessage chatMessage;

    public UserMessage() {
        this.state = 0;
        addIgnoreField("mStatus");
        addIgnoreField("mState");
        addIgnoreField("mUserChatMessage");
        addIgnoreField("mExtraData");
    }

    /**
     * Reads a server record (sendtime, msgcontent, msgid, msgtype, touid, fromuid) as a received
     * message. An early return on a zero uid or an unknown name keeps the fields already assigned,
     * e.g. a zero touid leaves peerId and senderId as "". An unknown msgtype leaves type null.
     */
    public UserMessage(JSONObject message) {
        this();
        if (message == null) {
            EmoticonText.logError();
            return;
        }
        this.outgoing = true;
        try {
            this.sendTime = message.getLong("sendtime");
            this.rawContent = message.getString("msgcontent");
            this.msgId = message.getLong("msgid");
            this.type = MessageType.fromValue(message.getInt("msgtype"));
            long toUid = message.getLong("touid");
            if (toUid == 0) {
                EmoticonText.logError();
                return;
            }
            this.peerId = UserInfoManager.getInstance().getNameById(toUid);
            if (this.peerId.length() == 0) {
                EmoticonText.logError();
                return;
            }
            long fromUid = message.getLong("fromuid");
            if (fromUid == 0) {
                EmoticonText.logError();
                return;
            }
            this.senderId = UserInfoManager.getInstance().getNameById(fromUid);
        } catch (JSONException exc) {
            exc.printStackTrace();
            EmoticonText.logError();
            return;
        }
        this.state = 0;
    }

    /**
     * For received messages (outgoing true) the other party is the sender; for sent ones it is the
     * peer.
     */
    private String getOtherPartyId() {
        if (ImSessionManager.getInstance().getUserId() == 0) {
            EmoticonText.logError();
            return "";
        }
        return this.outgoing ? this.senderId : this.peerId;
    }

    /**
     * Same choice as getOtherPartyId, returned as a numeric uid.
     */
    private long getOtherPartyUid() {
        if (ImSessionManager.getInstance().getUserId() == 0) {
            EmoticonText.logError();
            return 0;
        }
        return this.outgoing ? getSenderUid() : getPeerUid();
    }

    public final long getPeerUid() {
        if (this.peerId.length() == 0) {
            EmoticonText.logError();
            return 0;
        }
        return UserInfoManager.getInstance().getIdByName(this.peerId);
    }

    /**
     * Unlike the base version, this only checks that senderId is non-empty before looking it up.
     */
    @Override
    public final long getSenderUid() {
        if (this.senderId.length() == 0) {
            EmoticonText.logError();
            return 0;
        }
        return UserInfoManager.getInstance().getIdByName(this.senderId);
    }

    /**
     * Sets three directory levels, each in an encoded and a decrypted form: a fixed root, the
     * current user id (hex vs decimal), and the other party (MD5 hex vs plain name).
     */
    @Override
    public final boolean generateLocalFullPath() {
        if (ImSessionManager.getInstance().getUserId() == 0) {
            EmoticonText.logError();
            return false;
        } else if (this.type == MessageType.Unit) {
            EmoticonText.logError();
            return false;
        } else {
            String otherPartyId;
            setDirectory("IUM", 0);
            setDecryptedDirectory("IMUserMsg", 0);
            setDirectory(Long.toHexString(ImSessionManager.getInstance().getUserId()), 1);
            setDecryptedDirectory(ImSessionManager.getInstance().getUserId() + "", 1);
            if (ImSessionManager.getInstance().getUserId() == 0) {
                EmoticonText.logError();
                otherPartyId = "";
            } else {
                otherPartyId = this.outgoing ? this.senderId : this.peerId;
            }
            // A failed name lookup leaves an empty id, and no path is made without the other-party
            // level.
            if (otherPartyId.length() == 0) {
                return false;
            }
            setDirectory(CodecUtils.md5HexOfString(otherPartyId), 2);
            setDecryptedDirectory(otherPartyId, 2);
            // received messages (outgoing true) have files prefixed "R_", sent ones "S_" once a
            // server msgId exists; before that the local id names the file.
            if (this.outgoing) {
                if (this.msgId == 0) {
                    EmoticonText.logError();
                    return false;
                }
                // For msgId 255 a received message gets "R_ff" with decrypted name "R_255"; an
                // unsent message with localId 10 gets "a" and "10".
                this.mLocalFileName = "R_" + Long.toHexString(this.msgId);
                this.mDecryptedLocalFileName = "R_" + this.msgId;
            } else if (this.msgId != 0) {
                this.mLocalFileName = "S_" + Long.toHexString(this.msgId);
                this.mDecryptedLocalFileName = "S_" + this.msgId;
            } else {
                this.mLocalFileName = Long.toHexString(this.localId);
                this.mDecryptedLocalFileName = this.localId + "";
            }
            return true;
        }
    }

    @Override
    public final String getKey() {
        // Only sent messages (outgoing false) have a key; it is peerId followed by localId, e.g.
        // "bob" and 7 give "bob7".
        if (this.outgoing) {
            EmoticonText.logError();
            return "";
        }
        return this.peerId + this.localId;
    }

    /**
     * Built once and cached. Only Normal messages get a new wrapper, but a cached wrapper is still
     * returned, with an error call, if the type changed afterwards.
     */
    public final IMUserChatMessage getChatMessage() {
        if (this.chatMessage != null) {
            if (this.type != MessageType.Normal) {
                EmoticonText.logError();
            }
            return this.chatMessage;
        } else if (this.type != MessageType.Normal) {
            EmoticonText.logError();
            return null;
        } else {
            // exposed only while the chat message is being constructed
            pendingInstance = this;
            this.chatMessage = new IMUserChatMessage();
            pendingInstance = null;
            return this.chatMessage;
        }
    }

    /**
     * A non-empty peerId is required first; for received messages UserMessageManager sets it to
     * the current user's name. A failed read leaves state unchanged.
     */
    @Override
    public final boolean readFromFile() {
        if (this.peerId == null) {
            return false;
        }
        if (this.peerId.length() == 0) {
            return false;
        }
        boolean readFromFile = super.readFromFile();
        if (!readFromFile) {
            return readFromFile;
        }
        if (this.msgId != 0) {
            this.state = 0;
            return readFromFile;
        }
        this.state = -1;
        return readFromFile;
    }

    public enum MessageType {
        Normal(0),
        Unit(1),
        Audio(2),
        Photo(3),
        NormalFileText(4),
        Video(5),
        File(6),
        System(9),
        IMSDKFriendRequest(10),
        IMSDKAgreeToFriendRequest(11),
        IMSDKRejectToFriendRequest(12),
        IMSDKBlacklist(13),
        IMSDKGroupNoticeBeAdded(31),
        IMSDKGroupNoticeBeRemoved(32),
        Custom(100),
        CustomFileText(104);

        private static final SparseArray<MessageType> valueLookup = new SparseArray<>();
        private final int value;

        static {
            // The values skip 7 and 8 and jump to 100, so a sparse lookup is used instead of
            // indexing by ordinal.
            for (MessageType messageType : values()) {
                valueLookup.put(messageType.getValue(), messageType);
            }
        }

        private MessageType(int value) {
            this.value = value;
        }

        /**
         * An unknown number such as 7 yields null, so callers must handle a null type.
         */
        public static MessageType fromValue(int value) {
            MessageType messageType = valueLookup.get(value);
            if (messageType == null) {
                EmoticonText.logError();
            }
            return messageType;
        }

        public final int getValue() {
            return this.value;
        }
    }
}
