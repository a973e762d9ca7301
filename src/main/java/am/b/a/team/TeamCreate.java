/*
 * Sends a team-create request with the chosen type and name, and on reply records the new team
 * locally. onResponse ignores replies for a user other than the current session user. It then
 * fills the cached TeamInfo with owner, member limit and the creator as first member, and saves
 * it. Last, it registers the team id with the session and saves the session.
 */
package am.b.a.team;

import app.net.socket.NetworkCodes;
import app.im.bridge.ImSessionManager;
import im.team.info.GroupInfoCache;
import im.team.info.TeamInfo;
import sdkcore.im.protocol.CommandId;
import app.emoji.panel.EmoticonText;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamCreate extends NetworkCodes
{
  /**
   * Both fields are read twice, by buildParams for the request and by onResponse to fill the
   * cached team, so they must not change between send and reply.
   */
  public TeamInfo.TeamType teamType = TeamInfo.TeamType.Default;
  public String teamName = "";

  public TeamCreate() { this.commandCode = CommandId.IM_CMD_TEAM_CREATE.getValue(); }

  @Override
  public final void onResponse(JSONObject input) throws JSONException {
    // A reply for a user other than the session user is dropped, so it never writes into another
    // account's data.
    if (ImSessionManager.getInstance().getUserId() != getUserId()) {
      return;
    }

    long groupId = input.getLong("teamid");
    // A team id of zero means no team was made, so nothing is cached or saved.
    if (groupId == 0L) {
      EmoticonText.logError();
      return;
    }
    long maxMemberCount = input.getLong("maxcount");

    TeamInfo teamInfo = GroupInfoCache.getInstance().getTeamInfo(groupId);
    teamInfo.type = this.teamType;
    teamInfo.name = this.teamName;
    teamInfo.userId = getUserId();
    teamInfo.ownerId = getUserId();
    teamInfo.maxMemberCount = maxMemberCount;
    teamInfo.addId(getUserId());
    teamInfo.saveFile();
    // Added once the type is set: addFriend lists the group only when its type is Group.
    ImSessionManager.getInstance().addFriend(groupId);
    ImSessionManager.getInstance().saveFile();
  }

  @Override
  public final void buildParams() throws JSONException { this.params.put("teamtype", this.teamType.getCode());
    this.params.put("teamname", this.teamName);
  }
}
