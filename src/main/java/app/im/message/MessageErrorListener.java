/*
 * Acknowledges a team message even when its download action reports an error; the error text is
 * not used.
 */
package app.im.message;

import am.b.d.team.TeamMessage;
import app.download.BaseAction;

final class MessageErrorListener implements BaseAction.ActionErrorListener
{
    private TeamMsgPushHandler host;
    private final TeamMessage message;

    MessageErrorListener(TeamMsgPushHandler host, TeamMessage message)
    {
        this.host = host;
        this.message = message;
    }

    @Override
    public final void onError(String info)
    {
        TeamMsgPushHandler.sendAck(message);
    }
}
