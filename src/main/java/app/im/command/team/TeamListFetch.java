package app.im.command.team;

import am.b.a.team.TeamListAdd;
import app.net.socket.NetworkCodes;
import sdkcore.im.protocol.CommandId;

import org.json.JSONException;

/**
 * Fetches the caller's friends list or blacklist; the reply's "uidlist" is read by the receive
 * callback.
 */
public final class TeamListFetch extends NetworkCodes
{
  /**
   * Friends unless changed before send().
   */
  public TeamListAdd.ListType listType = TeamListAdd.ListType.Friends;

  public TeamListFetch() { this.commandCode = CommandId.IM_CMD_TEAM_GET_WB_LIST.getValue(); }

  @Override
  public final void buildParams() throws JSONException {
    // Only the enum's numeric value goes on the wire.
    this.params.put("type", this.listType.getValue());
  }
}
