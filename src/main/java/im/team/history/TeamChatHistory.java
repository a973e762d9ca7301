/*
 * Team chat history that adds an unread count and builds its storage path at levels 1 and 2 from
 * the owner and team ids, in hex and decimal forms.
 */
package im.team.history;

import app.emoji.panel.EmoticonText;

public final class TeamChatHistory extends TeamMsgHistory {
    public long unreadCount;

    @Override
    public final boolean generateLocalFullPath() {
        boolean success = false;
        // An owner of 0 fails without logging, and a team of 0 fails with a logged error.
        if (ownerId == 0) {
        } else if (teamId == 0) {
            EmoticonText.logError();
        } else {
            setDirectory(Long.toHexString(ownerId), 1);
            setDecryptedDirectory(String.valueOf(ownerId), 1);
            setDirectory(Long.toHexString(teamId), 2);
            setDecryptedDirectory(String.valueOf(teamId), 2);
            mLocalFileName = "ITCMH";
            mDecryptedLocalFileName = "IMTeamChatMsgHistory";
            success = true;
        }
        return success;
    }
}
