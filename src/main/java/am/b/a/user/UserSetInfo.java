/*
 * Updates the signed-in user's base info, extra info, or both. buildParams sends each non-null
 * field Base64-encoded. If the session still belongs to this request's user, onResponse applies
 * the same raw values to ImSessionManager and saves it.
 */
package am.b.a.user;

import app.net.socket.NetworkCodes;
import app.storage.CodecUtils;
import app.im.bridge.ImSessionManager;
import sdkcore.im.protocol.CommandId;
import app.emoji.panel.EmoticonText;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserSetInfo extends NetworkCodes
{
  public String baseInfo;
  public String exInfo;

  public UserSetInfo() { this.commandCode = CommandId.IM_CMD_USER_SET_INFO.getValue(); }

  @Override
  public final void onResponse(JSONObject input) {
    // A reply for a user other than the current session user changes nothing.
    if (ImSessionManager.getInstance().getUserId() != getUserId()) {
      return;
    }
    if (this.baseInfo != null) {
      ImSessionManager.getInstance().setJsonData(this.baseInfo);
    }
    if (this.exInfo != null) {
      ImSessionManager.getInstance().extraInfo = this.exInfo;
    }
    ImSessionManager.getInstance().saveFile();
  }

  @Override
  public final void buildParams() throws JSONException {
    // At least one field must be non-null; an empty string counts as set.
    if ((this.exInfo == null) && (this.baseInfo == null)) {
      EmoticonText.logError();
      return;
    }
    if (this.baseInfo != null) {
      this.params.put("baseinfo", CodecUtils.base64Encode(this.baseInfo));
    }
    if (this.exInfo != null)
      this.params.put("exinfo", CodecUtils.base64Encode(this.exInfo));
  }

  @Override
  public final void onError()
  {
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
