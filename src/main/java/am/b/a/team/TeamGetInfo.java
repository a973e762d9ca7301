/*
 * Builds a team-info request from a list of team ids with no duplicates. Ids are gathered with
 * addTeamId before buildParams turns them into teamidlist. onResponse does nothing with the reply,
 * and onError only logs.
 */
package am.b.a.team;

import app.net.socket.NetworkCodes;
import sdkcore.im.protocol.CommandId;
import app.emoji.panel.EmoticonText;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TeamGetInfo extends NetworkCodes
{
  private ArrayList<Long> teamIds = new ArrayList();

  public TeamGetInfo() { this.commandCode = CommandId.IM_CMD_TEAM_GET_INFO.getValue(); }

  @Override
  public final void onResponse(JSONObject input)
  {
  }

  public final void addTeamId(long teamId) {
    // contains boxes the long and compares with equals, so adding 7 twice keeps a single entry.
    if (!this.teamIds.contains(teamId))
      this.teamIds.add(teamId);
  }

  @Override
  public final void buildParams()
    throws JSONException
  {
    JSONArray jsonArray;
    // one to four team ids per request
    if (this.teamIds.size() == 0) {
      EmoticonText.logError();
      return;
    }
    // Five or more ids, e.g. five, log an error and leave teamidlist unset.
    if (this.teamIds.size() > 4) {
      EmoticonText.logError();
      return;
    }
    // The array holds the ids in the order they were added.
    jsonArray = new JSONArray(this.teamIds);

    this.params.put("teamidlist", jsonArray);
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
