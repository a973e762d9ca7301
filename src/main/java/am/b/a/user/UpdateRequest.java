/*
 * Builds the user update request: the constructor sets the command code and buildParams writes
 * setupId under the key "setupid".
 */
package am.b.a.user;

import app.net.socket.NetworkCodes;
import sdkcore.im.protocol.CommandId;

import org.json.JSONException;

public final class UpdateRequest extends NetworkCodes
{
  public long setupId;

  public UpdateRequest() { this.commandCode = CommandId.IM_CMD_USER_UPDATE_REQUEST.getValue(); }

  @Override
  public final void buildParams() throws JSONException {
    this.params.put("setupid", this.setupId);
  }
}
