/*
 * Asks the server to delete a team and, on reply, removes that team from the session and saves the
 * session.
 */
package am.b.a.team;

import app.net.socket.NetworkCodes;
import app.im.bridge.ImSessionManager;
import sdkcore.im.protocol.CommandId;
import app.emoji.panel.EmoticonText;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamDelete extends NetworkCodes
{
  public long teamId;

  public TeamDelete() { this.commandCode = CommandId.IM_CMD_TEAM_DELETE.getValue(); }

  @Override
  public final void onResponse(JSONObject input) {
    // The team id comes from the field, not the reply, so the field must still hold the deleted
    // team.
    ImSessionManager.getInstance().removeTeam(this.teamId);
    ImSessionManager.getInstance().saveFile();
  }

  @Override
  public final void buildParams() throws JSONException {
    // With a zero teamId nothing is put into params; the error is logged and buildParams returns.
    if (this.teamId == 0L) {
      EmoticonText.logError();
      return;
    }
    this.params.put("teamid", this.teamId);
  }
}
