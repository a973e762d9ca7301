/*
 * Fetches a setup id and stores it as endTime in RelationsSettings the first time one arrives. It
 * then sends an UpdateRequest carrying that id. The request itself has no parameters.
 */
package am.b.a.user;

import app.net.socket.NetworkCodes;
import app.im.bridge.RelationsSettings;
import sdkcore.im.protocol.CommandId;
import app.emoji.panel.EmoticonText;

import org.json.JSONException;
import org.json.JSONObject;

public final class GetSetupId extends NetworkCodes
{
  public GetSetupId() { this.commandCode = CommandId.IM_CMD_USER_GET_SETUP_ID.getValue(); }

  @Override
  public final void onResponse(JSONObject input) throws JSONException {
    long setupId = input.getLong("setupid");
    if (setupId == 0L) {
      EmoticonText.logError();
      return;
    }
    // Once endTime is non-zero, later replies neither replace it nor send another UpdateRequest.
    if (RelationsSettings.getInstance().endTime != 0L) {
      return;
    }

    RelationsSettings.getInstance().endTime = setupId;
    RelationsSettings.getInstance().saveFile();

    if (RelationsSettings.getInstance().endTime == 0L) {
      EmoticonText.logError();
      return;
    }

    // The value read back from RelationsSettings here equals the setupId just received.
    UpdateRequest updateRequest = new UpdateRequest();
    updateRequest.setupId = RelationsSettings.getInstance().endTime;
    updateRequest.send();
  }

  @Override
  public final void buildParams()
  {
  }
}
