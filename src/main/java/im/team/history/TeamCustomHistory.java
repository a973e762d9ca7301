/*
 * Team custom history that uses the chat history's path scheme, owner and then team id at levels 1
 * and 2, but with its own file names.
 */
package im.team.history;

import app.emoji.panel.EmoticonText;

public final class TeamCustomHistory extends TeamMsgHistory {
    @Override
    public final boolean generateLocalFullPath() {
        boolean success = false;
        if (ownerId == 0) {
        } else if (teamId == 0) {
            EmoticonText.logError();
        } else {
            // An owner of 255 gives the directory names "ff" and "255"; either id being 0 returns
            // false.
            setDirectory(Long.toHexString(ownerId), 1);
            setDecryptedDirectory(String.valueOf(ownerId), 1);
            setDirectory(Long.toHexString(teamId), 2);
            setDecryptedDirectory(String.valueOf(teamId), 2);
            mLocalFileName = "ITCUMH";
            mDecryptedLocalFileName = "IMTeamCustomMsgHistory";
            success = true;
        }
        return success;
    }
}
