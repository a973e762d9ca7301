/*
 * Adds a user to a team on the server. On reply the user is added to the cached TeamInfo, which is
 * saved, and for a team of type Group a notification is posted. Its name joins GroupMemberAdded:
 * with the team id, e.g. GroupMemberAdded:42, and it carries the member's name.
 */
package am.b.a.team;

import app.net.socket.NetworkCodes;
import app.storage.NotificationCenter;
import im.team.info.GroupInfoCache;
import im.team.info.TeamInfo;
import app.user.UserInfoManager;
import sdkcore.im.protocol.CommandId;
import app.emoji.panel.EmoticonText;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamMemberAdd extends NetworkCodes
{
  public long userId;
  public long teamId;

  public TeamMemberAdd() { this.commandCode = CommandId.IM_CMD_TEAM_ADD_MEMBER.getValue(); }

  @Override
  public final void onResponse(JSONObject input) {
    TeamInfo teamInfo = GroupInfoCache.getInstance().getTeamInfo(this.teamId);
    teamInfo.addId(this.userId);
    teamInfo.saveFile();

    // Only Group teams post the notification; for any other type the cache update is the whole
    // effect.
    if (teamInfo.type == TeamInfo.TeamType.Group) {
      String memberName = UserInfoManager.getInstance().getNameById(this.userId);
      // With an empty name the notification is skipped, but the new member was already saved
      // above.
      if (memberName.length() == 0) {
        EmoticonText.logError();
        return;
      }
      NotificationCenter.getInstance().postNotification("GroupMemberAdded:" + teamInfo.teamId, memberName);
    }
  }

  @Override
  public final void buildParams() throws JSONException {
    // teamId and userId must both be non-zero before params are filled.
    if (this.teamId == 0L) {
      EmoticonText.logError();
      return;
    }
    if (this.userId == 0L) {
      EmoticonText.logError();
      return;
    }
    this.params.put("teamid", this.teamId);
    this.params.put("uid", this.userId);
  }

  @Override
  public final void onError() { EmoticonText.logError(); }

  @Override
  public final void onPrepare()
  {
  }

  @Override
  public final void onFinish()
  {
  }
}
