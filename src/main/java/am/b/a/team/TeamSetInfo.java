/*
 * Updates a team's name, its extra info, or both. A field left null is neither sent nor applied.
 * buildParams puts only the non-null values, with exinfo Base64-encoded, and onResponse copies the
 * same non-null values into the cached TeamInfo before saving it.
 */
package am.b.a.team;

import app.net.socket.NetworkCodes;
import app.storage.CodecUtils;
import im.team.info.GroupInfoCache;
import im.team.info.TeamInfo;
import sdkcore.im.protocol.CommandId;
import app.emoji.panel.EmoticonText;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamSetInfo extends NetworkCodes
{
  public long teamId;
  public String teamName = null;
  private String moreInfo = null;
  public String exInfo = null;

  public TeamSetInfo() { this.commandCode = CommandId.IM_CMD_TEAM_SET_INFO.getValue(); }

  @Override
  public final void onResponse(JSONObject input) {
    TeamInfo teamInfo = GroupInfoCache.getInstance().getTeamInfo(this.teamId);

    if (this.teamName != null)
      teamInfo.name = this.teamName;
    // The cache gets the raw exInfo string; only the copy in the request is encoded.
    if (this.exInfo != null)
      teamInfo.extInfo = this.exInfo;
    teamInfo.saveFile();
  }

  @Override
  public final void buildParams() throws JSONException {
    if (this.teamId == 0L) {
      EmoticonText.logError();
      return;
    }
    // At least one of teamName and exInfo must be set; an empty string counts as set and is sent.
    if ((this.teamName == null) && (this.exInfo == null)) {
      EmoticonText.logError();
      return;
    }
    this.params.put("teamid", this.teamId);
    if (this.teamName != null) {
      this.params.put("teamname", this.teamName);
    }
    if (this.exInfo != null) {
      this.params.put("exinfo", CodecUtils.base64Encode(this.exInfo));
    }
  }

  @Override
  public final void onError() {
    EmoticonText.logError();
  }

  @Override
  public final void onPrepare()
  {
  }

  @Override
  public final void onFinish()
  {
  }
}
