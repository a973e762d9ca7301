/*
 * Builds a registration request from a cid, password and app key. RecordSendHandler validates the
 * cid and password, the password is sent as its MD5 hex digest, and the reply is not processed
 * here.
 */
package am.b.a.user;

import app.net.socket.NetworkCodes;
import app.storage.CodecUtils;
import app.im.bridge.RecordSendHandler;
import sdkcore.im.protocol.CommandId;
import app.emoji.panel.EmoticonText;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserRegister extends NetworkCodes
{
  public String cid;
  public String password;
  public String appKey;

  public UserRegister() { this.commandCode = CommandId.IM_CMD_USER_REGISTER.getValue(); }

  @Override
  public final void onResponse(JSONObject input) {
  }

  @Override
  public final void buildParams() throws JSONException {
    // A failed check logs an error and returns before any field is put, so params are never partly
    // filled.
    if (!RecordSendHandler.checkUserId(this.cid)) {
      EmoticonText.logError();
      return;
    }
    if (!RecordSendHandler.checkPassword(this.password)) {
      EmoticonText.logError();
      return;
    }

    this.params.put("platform", "a");
    this.params.put("cid", this.cid);
    this.params.put("password", CodecUtils.md5HexOfString(this.password));
    this.params.put("appkey", this.appKey);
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
