/*
 * Requests app information for the configured app key and stores the reply's kefu value as
 * startTime in RelationsSettings, which is then saved.
 */
package am.b.a.user;

import app.net.socket.NetworkCodes;
import app.im.bridge.RecordSendHandler;
import app.im.bridge.RelationsSettings;
import sdkcore.im.protocol.CommandId;
import app.emoji.panel.EmoticonText;
import imsdk.data.IMMyself;

import org.json.JSONException;
import org.json.JSONObject;

public final class GetAppInfo extends NetworkCodes
{
  public GetAppInfo() { this.commandCode = CommandId.IM_CMD_USER_GET_APP_INFO.getValue(); }

  @Override
  public final void onResponse(JSONObject input) throws JSONException {
    long startTime = input.getLong("kefu");
    // A zero value is logged and leaves the stored startTime as it was.
    if (startTime == 0L) {
      EmoticonText.logError();
      return;
    }
    RelationsSettings.getInstance().startTime = startTime;
    RelationsSettings.getInstance().saveFile();
  }

  @Override
  public final void buildParams()
    throws JSONException
  {
    // A key rejected by RecordSendHandler.checkAppKey leaves params empty.
    if (!RecordSendHandler.checkAppKey(IMMyself.getAppKey())) {
      EmoticonText.logError();
      return;
    }

    this.params.put("appkey", IMMyself.getAppKey());
  }
}
