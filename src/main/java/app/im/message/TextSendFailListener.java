package app.im.message;

import app.storage.NotificationCenter;
import am.b.d.team.TeamMessage;
import app.download.BaseAction;

/**
 * Error listener for the download of a received team photo; marks the message as failed and tells
 * observers keyed by that message.
 */
final class TextSendFailListener implements BaseAction.ActionErrorListener
{
    private TeamMsgPushHandler host;
    private final TeamMessage message;

    TextSendFailListener(TeamMsgPushHandler host, TeamMessage message)
    {
        this.message = message;
    }

    @Override
    public final void onError(String info)
    {
        // Setting errorCount to -1 is the failure marker that listeners of this message's key
        // read.
        message.errorCount = -1;
        NotificationCenter.getInstance().postNotification(message.getKey(), message);
    }
}
