package app.im.command.team;

import app.net.socket.NetworkCodes;
import sdkcore.im.protocol.CommandId;

import org.json.JSONException;

/**
 * Fetches the ids of the teams the user belongs to; the reply's "teamidlist" is read by the receive
 * callback.
 */
public final class TeamIdsFetch extends NetworkCodes
{
  public long userId;

  public TeamIdsFetch() { this.commandCode = CommandId.IM_CMD_TEAM_GET_TEAM_IDS.getValue(); }

  @Override
  public final void buildParams() throws JSONException {
    // Sent as set; userId is 0 unless assigned before send().
    this.params.put("uid", this.userId);
  }
}
