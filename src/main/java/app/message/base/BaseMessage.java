/*
 * Base model for a chat message kept as a JSON file, holding ids, times, the sender and a raw
 * content string, and deriving typed fields from that content. UserMessage and TeamMessage each
 * carry their own type enum, so the private is* checks branch on the concrete class. The media and
 * group getters first check the type they apply to, and otherwise call EmoticonText.logError and
 * return 0 or "". Content is parsed lazily from rawContent into jsonContent by ensureJsonContent
 * and then cached. Getters read keys from that object and fall back to rawContent itself where the
 * content may be a bare id.
 */
package app.message.base;

import app.storage.CodecUtils;
import app.storage.JsonFileModel;
import app.im.bridge.RecordSendHandler;
import am.b.d.team.TeamMessage;
import app.message.user.UserMessage;
import app.user.UserInfoManager;
import app.emoji.panel.EmoticonText;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseMessage extends JsonFileModel {
    /**
     * True for a message received from the server, false for one this user sends. The name is the
     * key under which the flag is stored in each message file, so it stays.
     */
    public boolean outgoing;
    public long msgId;
    public long localId;
    public long sendTime;
    /**
     * Parsed form of rawContent, built on first use; once set it is not rebuilt when rawContent
     * later changes.
     */
    public JSONObject jsonContent;
    public String senderId = "";
    public String rawContent = "";

    public BaseMessage() {
        this.mLevel = 2;
    }

    public abstract String getKey();

    /**
     * Whenever it builds, jsonContent ends as at least an empty object, never null. It stops there
     * for message types without structured content, for an empty rawContent, or when parsing
     * fails. Only audio, photo and file-text messages and group join/leave events parse
     * rawContent. A class that is neither UserMessage nor TeamMessage skips both type filters and
     * always attempts the parse.
     */
    private void ensureJsonContent() {
        if (this.jsonContent != null) {
            return;
        }
        this.jsonContent = new JSONObject();
        if (this instanceof TeamMessage) {
            TeamMessage teamMessage = (TeamMessage) this;
            if (!(this.isAudio() || this.isPhoto() || this.isFileText() || teamMessage.type == TeamMessage.MessageType.IMSDKGroupNewUser || teamMessage.type == TeamMessage.MessageType.IMSDKGroupUserRemoved)) {
                return;
            }
        }
        if (this instanceof UserMessage) {
            UserMessage userMessage = (UserMessage) this;
            if (!(this.isAudio() || this.isPhoto() || this.isFileText() || userMessage.type == UserMessage.MessageType.IMSDKGroupNoticeBeAdded || userMessage.type == UserMessage.MessageType.IMSDKGroupNoticeBeRemoved)) {
                return;
            }
        }
        if (this.rawContent == null || this.rawContent.length() == 0) {
            EmoticonText.logError();
            return;
        }
        try {
            this.jsonContent = new JSONObject(this.rawContent);
        } catch (JSONException exc) {
            exc.printStackTrace();
            EmoticonText.logError();
        }
    }

    /**
     * Never returns null: a cached object is reused, otherwise ensureJsonContent supplies at least
     * an empty one, so a missing key surfaces as JSONException in callers rather than
     * NullPointerException.
     */
    public final JSONObject getJsonContent() {
        if (this.jsonContent != null) {
            return this.jsonContent;
        }
        ensureJsonContent();
        return this.jsonContent;
    }

    /**
     * Valid only for Audio messages of either subclass; other types and other classes get 0.
     */
    public final long getDuration() {
        if (this instanceof UserMessage) {
            if (((UserMessage) this).type != UserMessage.MessageType.Audio) {
                EmoticonText.logError();
                return 0;
            }
        } else if (this instanceof TeamMessage) {
            if (((TeamMessage) this).type != TeamMessage.MessageType.Audio) {
                EmoticonText.logError();
                return 0;
            }
        } else {
            EmoticonText.logError();
            return 0;
        }
        if (this.jsonContent == null) {
            ensureJsonContent();
        }
        if (this.jsonContent == null) {
            EmoticonText.logError();
            return 0;
        }
        long durationInMilliSeconds;
        try {
            durationInMilliSeconds = this.jsonContent.getLong("durationInMilliSeconds");
        } catch (JSONException exc) {
            exc.printStackTrace();
            durationInMilliSeconds = 0;
        }
        // rounded to whole seconds, never less than one
        durationInMilliSeconds = ((500 + durationInMilliSeconds) / 1000);
        // Worked values: 2600 ms gives (500+2600)/1000 = 3; 300 ms gives 0, returned as 1; a
        // missing key counts as 0 ms and also ends as 1.
        if (durationInMilliSeconds == 0) {
            return 1;
        }
        return durationInMilliSeconds;
    }

    /**
     * A JSON "fileID" wins; when the content has no such key, for example because it is not JSON
     * at all, rawContent itself is taken as the id. Whichever candidate is chosen must pass
     * RecordSendHandler.checkFileId, or "" is returned.
     */
    public final String getFileId() {
        String fileId;
        if (!(this.isAudio() || this.isPhoto() || isFileText())) {
            EmoticonText.logError();
            return "";
        }
        try {
            fileId = getJsonContent().getString("fileID");
        } catch (JSONException exc) {
            exc.printStackTrace();
            fileId = this.rawContent;
        }
        if (RecordSendHandler.checkFileId(fileId)) {
            return fileId;
        }
        EmoticonText.logError();
        return "";
    }

    /**
     * The id is put into the cached jsonContent first so that the copy made next carries it; an id
     * failing checkFileId changes nothing.
     */
    public final void setFileId(String fileId) {
        if (RecordSendHandler.checkFileId(fileId)) {
            try {
                getJsonContent().put("fileID", fileId);
                // org.json removes a key put with a null value, so the copy, and with it the
                // stored rawContent, loses "progress" while the cached jsonContent keeps it.
                JSONObject copy = new JSONObject(getJsonContent().toString());
                copy.put("progress", null);
                this.rawContent = copy.toString();
                return;
            } catch (JSONException exc) {
                exc.printStackTrace();
                EmoticonText.logError();
                return;
            }
        }
        EmoticonText.logError();
    }

    /**
     * The sender's numeric user id looked up from senderId, or 0 when senderId fails the check.
     */
    public long getSenderUid() {
        long uid = 0;
        if (RecordSendHandler.checkUserId(this.senderId)) {
            uid = UserInfoManager.getInstance().getIdByName(this.senderId);
        } else {
            EmoticonText.logError();
        }
        return uid;
    }

    /**
     * Only for team join/leave events. A non-zero JSON "uid" is returned directly; a zero or
     * missing uid falls back to resolving getCustomUserId through UserInfoManager, and 0 means
     * neither worked.
     */
    public final long getUid() {
        if (!isGroupEvent()) {
            EmoticonText.logError();
            return 0;
        } else {
            String customUserId;
            long uid;
            try {
                uid = getJsonContent().getLong("uid");
            } catch (JSONException exc) {
                exc.printStackTrace();
                uid = 0;
            }
            if (uid != 0) {
                return uid;
            }
            customUserId = getCustomUserId();
            if (RecordSendHandler.checkUserId(customUserId)) {
                return UserInfoManager.getInstance().getIdByName(customUserId);
            }
            EmoticonText.logError();
            return 0;
        }
    }

    /**
     * For a UserMessage it is defined only for group add/remove notices: the "groupID" value, else
     * rawContent when that is itself a valid group id, else "". For a TeamMessage it is teamId in
     * hex, e.g. 255 gives "ff".
     */
    public final String getConversationId() {
        String conversationId = "";
        if (this instanceof UserMessage) {
            if (((UserMessage) this).type == UserMessage.MessageType.IMSDKGroupNoticeBeAdded || ((UserMessage) this).type == UserMessage.MessageType.IMSDKGroupNoticeBeRemoved) {
                try {
                    conversationId = getJsonContent().getString("groupID");
                } catch (JSONException exc) {
                    exc.printStackTrace();
                }
                if (RecordSendHandler.checkGroupId(conversationId)) {
                    return conversationId;
                }
                if (RecordSendHandler.checkGroupId(this.rawContent)) {
                    return this.rawContent;
                }
                EmoticonText.logError();
                return "";
            }
            EmoticonText.logError();
            return "";
        } else if (!(this instanceof TeamMessage)) {
            EmoticonText.logError();
            return "";
        } else {
            return Long.toHexString(((TeamMessage) this).teamId);
        }
    }

    /**
     * True only for TeamMessage join/leave events; UserMessage group notices do not count, so
     * getUid and getCustomUserId reject them.
     */
    private boolean isGroupEvent() {
        if (!(this instanceof TeamMessage)) {
            return false;
        }
        TeamMessage teamMessage = (TeamMessage) this;
        return teamMessage.type == TeamMessage.MessageType.IMSDKGroupNewUser || teamMessage.type == TeamMessage.MessageType.IMSDKGroupUserRemoved;
    }

    /**
     * Prefers "customUserID" from the content; content that is a bare user id rather than JSON is
     * accepted through the rawContent check.
     */
    public final String getCustomUserId() {
        String customUserId = "";
        if (!isGroupEvent()) {
            EmoticonText.logError();
            return "";
        }
        try {
            customUserId = getJsonContent().getString("customUserID");
        } catch (JSONException exc) {
            exc.printStackTrace();
        }
        if (RecordSendHandler.checkUserId(customUserId)) {
            return customUserId;
        }
        if (RecordSendHandler.checkUserId(this.rawContent)) {
            return this.rawContent;
        }
        EmoticonText.logError();
        return "";
    }

    /**
     * Parses rawContent afresh with CodecUtils.parseJson rather than using the cached jsonContent,
     * so it reflects the current string; null or empty content and a null parse result count as no
     * JSON.
     */
    public final boolean hasJsonContent() {
        return (this.rawContent == null || this.rawContent.length() == 0 || CodecUtils.parseJson(this.rawContent) == null) ? false : true;
    }

    /**
     * Any class other than the two subclasses gets false; isPhoto and isFileText follow the same
     * pattern.
     */
    private boolean isAudio() {
        if (this instanceof UserMessage) {
            return ((UserMessage) this).type == UserMessage.MessageType.Audio;
        } else if (this instanceof TeamMessage) {
            return ((TeamMessage) this).type == TeamMessage.MessageType.Audio;
        } else {
            EmoticonText.logError();
            return false;
        }
    }

    /**
     * Non-audio messages get ""; a missing "format" key falls back to "iLBC".
     */
    private String getFormat() {
        if (!isAudio()) {
            EmoticonText.logError();
            return "";
        }
        JSONObject jsonContent = getJsonContent();
        try {
            return jsonContent.getString("format");
        } catch (JSONException exc) {
            exc.printStackTrace();
            return "iLBC";
        }
    }

    private boolean isPhoto() {
        if (this instanceof UserMessage) {
            return ((UserMessage) this).type == UserMessage.MessageType.Photo;
        } else if (this instanceof TeamMessage) {
            return ((TeamMessage) this).type == TeamMessage.MessageType.Photo;
        } else {
            EmoticonText.logError();
            return false;
        }
    }

    /**
     * 0 when the content has no numeric "width"; there is no type check, so any message answers.
     */
    private double getWidth() {
        try {
            return getJsonContent().getDouble("width");
        } catch (JSONException exc) {
            exc.printStackTrace();
            return 0;
        }
    }

    /**
     * Both the normal and the custom file-text types count.
     */
    private boolean isFileText() {
        if (this instanceof UserMessage) {
            return ((UserMessage) this).type == UserMessage.MessageType.NormalFileText || ((UserMessage) this).type == UserMessage.MessageType.CustomFileText;
        } else if (this instanceof TeamMessage) {
            return ((TeamMessage) this).type == TeamMessage.MessageType.NormalFileText || ((TeamMessage) this).type == TeamMessage.MessageType.CustomFileText;
        } else {
            EmoticonText.logError();
            return false;
        }
    }

    /**
     * The same three-way test that gates content parsing in ensureJsonContent and the id lookup in
     * getFileId.
     */
    private boolean isMediaMessage() {
        return isAudio() || isPhoto() || isFileText();
    }

    /**
     * 0 when the content has no numeric "height"; like getWidth it does no type check.
     */
    private double getHeight() {
        try {
            return getJsonContent().getDouble("height");
        } catch (JSONException exc) {
            exc.printStackTrace();
            return 0;
        }
    }
}
