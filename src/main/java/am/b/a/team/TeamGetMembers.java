/*
 * Requests the member list of one team, sending the team id and this request's user id; the reply
 * is not processed here.
 */
package am.b.a.team;

import app.net.socket.NetworkCodes;
import app.im.bridge.ImSessionManager;
import sdkcore.im.protocol.CommandId;
import app.emoji.panel.EmoticonText;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamGetMembers extends NetworkCodes
{
  public long teamId;

  public TeamGetMembers() { this.commandCode = CommandId.IM_CMD_TEAM_GET_MEMBERS.getValue(); }

  @Override
  public final void onResponse(JSONObject input)
  {
  }

  @Override
  public final void buildParams()
    throws JSONException
  {
    // Both checks must pass before anything is put into params; a zero teamId or a zero session
    // user id leaves params empty.
    if (this.teamId == 0L) {
      EmoticonText.logError();
      return;
    }
    if (ImSessionManager.getInstance().getUserId() == 0L) {
      EmoticonText.logError();
      return;
    }
    this.params.put("teamid", this.teamId);
    // The check above tests the session user id, but the uid sent here comes from this request's
    // getUserId.
    this.params.put("uid", getUserId());
  }

  @Override
  public final void onError()
  {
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
