/*
 * Keeps an ordered list of message keys for one team and owner, newest first, because every add
 * inserts at index 0. getMessage reads a key and, by its prefix, asks TeamMessageManager for the
 * received, sent or local message. updateMessageId later turns a local id key into a server id key
 * once the message has one. The constructor takes ownerId from the current session and sets the
 * first path level, which subclasses extend in generateLocalFullPath.
 */
package im.team.history;

import app.storage.JsonFileModel;
import app.im.bridge.ImSessionManager;
import am.b.d.team.TeamMessage;
import am.b.d.team.TeamMessageManager;
import app.emoji.panel.EmoticonText;

import java.util.ArrayList;

public class TeamMsgHistory extends JsonFileModel {
    // Keys are "R_<id>", "S_<msgId>" or a bare local id.
    public ArrayList<String> msgKeys = new ArrayList<>();
    public long teamId;
    public long ownerId;
    public long lastSyncTime;

    public TeamMsgHistory() {
        mLevel = 2;
        ownerId = ImSessionManager.getInstance().getUserId();
        addDirectory("ITM");
        addDecryptedDirectory("IMTeamMsg");
    }

    public final void addMsgId(long localId) {
        msgKeys.add(0, String.valueOf(localId));
    }

    public final void addReceivedId(long receivedId) {
        msgKeys.add(0, "R_" + receivedId);
    }

    /**
     * Indexes count from the newest key. An index past the end logs and returns null, while a
     * negative index makes ArrayList.get throw. A key that is not a number after its prefix makes
     * Long.parseLong throw NumberFormatException.
     */
    public final TeamMessage getMessage(int index) {
        if (index >= msgKeys.size()) {
            EmoticonText.logError();
            return null;
        } else {
            System.out.println(msgKeys.toString());
            String msgKey = msgKeys.get(index);
            // The prefix chooses the lookup: "R_" received messages, "S_" sent messages by
            // server id, otherwise the local id.
            if (msgKey.startsWith("R_")) {
                long receivedId = Long.parseLong(msgKey.substring(2));
                if (receivedId == 0) {
                    EmoticonText.logError();
                    return null;
                } else {
                    return TeamMessageManager.getInstance().getReceivedMessage(teamId, receivedId);
                }
            } else if (msgKey.startsWith("S_")) {
                long msgId = Long.parseLong(msgKey.substring(2));
                if (msgId == 0) {
                    EmoticonText.logError();
                    return null;
                } else {
                    return TeamMessageManager.getInstance().getMessageByMsgId(teamId, msgId);
                }
            } else {
                long localId = Long.parseLong(msgKey);
                if (localId == 0) {
                    EmoticonText.logError();
                    return null;
                } else {
                    return TeamMessageManager.getInstance().getTeamMessage(teamId, localId);
                }
            }
        }
    }

    public final String getNotificationKey() {
        String key;
        if (teamId == 0) {
            EmoticonText.logError();
            key = "";
        } else {
            // Team 42 gives "newTeamMsgNotificationKey:42"; team 0 gives an empty string.
            key = "newTeamMsgNotificationKey:" + teamId;
        }
        return key;
    }

    // Swaps the bare local id key for its "S_" key, or prepends one if the local id is absent.
    private void replaceSentId(long localId, long msgId) {
        // Scans from the end, where the oldest keys are, and skips prefixed keys. With keys
        // ["R_5", "12", "7"], localId 7 and msgId 900, index 2 becomes "S_900" in place, so the
        // order is kept.
        for (int i = msgKeys.size() - 1; i >= 0; --i) {
            String msgKey = msgKeys.get(i);
            if (!msgKey.startsWith("R_") && !msgKey.startsWith("S_")) {
                if (Long.parseLong(msgKey) == localId) {
                    msgKeys.remove(i);
                    msgKeys.add(i, "S_" + msgId);
                    return;
                }
            }
        }
        msgKeys.add(0, "S_" + msgId);
    }

    public final void updateMessageId(TeamMessage message) {
        // Both ids must be non-zero; otherwise the method only logs an error and the keys stay
        // unchanged.
        if (message.localId == 0) {
            EmoticonText.logError();
        } else if (message.msgId == 0) {
            EmoticonText.logError();
        } else {
            replaceSentId(message.localId, message.msgId);
        }
    }

    public final int getMsgCount() {
        return msgKeys.size();
    }

    /**
     * Both prefixed lookups use msgId, so a key is found only if it was stored with that same id
     * and prefix.
     */
    public final int indexOfMessage(TeamMessage message) {
        // Received messages (outgoing true) are looked up as "R_" keys, others as "S_" when they
        // have a server id, else by local id; -1 if absent.
        return message.outgoing ?
            msgKeys.indexOf("R_" + message.msgId) :
            message.msgId != 0L ?
                msgKeys.indexOf("S_" + message.msgId) :
                msgKeys.indexOf(String.valueOf(message.localId));

    }
}
