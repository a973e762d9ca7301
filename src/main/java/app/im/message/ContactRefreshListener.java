/*
 * Handles the reply to a team info request made for a team message, keeping the cached team record
 * in line with the first entry of the reply.
 */
package app.im.message;

import app.net.socket.NetworkCodes;
import app.storage.NotificationCenter;
import im.team.info.GroupInfoCache;
import im.team.info.TeamInfo;
import am.b.d.team.TeamMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the team info of the reply for the message's team, then tells the observers of the team
 * and of the changed name or custom info.
 */
final class ContactRefreshListener
    implements NetworkCodes.JsonRecvCallback
{
    private TeamMsgPushHandler host;
    private final TeamMessage message;

    ContactRefreshListener(TeamMsgPushHandler host, TeamMessage message)
    {
        this.message = message;
    }

    @Override
    public final void onRecvEnd(JSONObject reply) throws JSONException
    {
        GroupInfoCache.getInstance().getGroupInfo(message.teamId);
        JSONArray infos = reply.getJSONArray("teaminfolist");
        // An empty teaminfolist leaves the cached team unchanged and posts nothing.
        if (infos.length() == 0)
            return;
        TeamInfo team = GroupInfoCache.getInstance().getTeamInfo(message.teamId);
        // The old name and extInfo are captured before loadFromJson overwrites them, so the
        // comparisons below can tell which of them changed.
        String name = team.name;
        String info = team.extInfo;
        team.loadFromJson(infos.getJSONObject(0));
        team.saveFile();
        // The TeamUpdated notification is keyed by team id and is posted on every non-empty reply,
        // even when no field changed.
        NotificationCenter.getInstance().postNotificationName("TeamUpdated:" + message.teamId);
        if (!name.equals(team.name))
            NotificationCenter.getInstance().postNotification("GroupNameUpdated", message);
        if (!info.equals(team.extInfo))
            NotificationCenter.getInstance().postNotification("CustomGroupInfoUpdated", message);
    }
}
