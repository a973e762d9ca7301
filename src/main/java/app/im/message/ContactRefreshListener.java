package app.im.message;

import app.net.socket.NetworkCodes;
import im.team.info.GroupInfoCache;
import am.b.d.team.TeamMessage;

import org.json.JSONObject;

/**
 * Network callback whose only effect is to request the group info for the message's team; the JSON
 * reply is ignored.
 */
final class ContactRefreshListener
    implements NetworkCodes.JsonRecvCallback
{
    private TeamMsgPushHandler host;
    private final TeamMessage message;

    ContactRefreshListener(TeamMsgPushHandler handler, TeamMessage teammessage)
    {
        message = teammessage;
    }

    @Override
    public final void onRecvEnd(JSONObject jsonobject)
    {
        GroupInfoCache.getInstance().getGroupInfo(message.teamId);
    }
}
