/*
 * Builds a login request for a numeric uid and does not process the reply. buildParams looks up
 * the cid bound to that uid and checks the password with RecordSendHandler. It then sends platform
 * a, uid, cid, the password's MD5 hex digest and the app key.
 */
package am.b.a.user;

import app.net.socket.NetworkCodes;
import app.storage.CodecUtils;
import app.im.bridge.RecordSendHandler;
import app.user.UserInfoManager;
import sdkcore.im.protocol.CommandId;
import app.emoji.panel.EmoticonText;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserLogin extends NetworkCodes
{
  public long uid;
  public String password;
  public String appKey;
  public boolean autoLogin;
  public long timestamp;

  public UserLogin() { this.commandCode = CommandId.IM_CMD_USER_LOGIN.getValue(); }

  @Override
  public final void onResponse(JSONObject input)
  {
  }

  @Override
  public final void buildParams() throws JSONException
  {
    // A zero uid, a rejected password or an unbound cid leaves params empty.
    if (this.uid == 0L) {
      EmoticonText.logError();
      return;
    }
    if (!RecordSendHandler.checkPassword(this.password)) {
      EmoticonText.logError();
      return;
    }
    // The uid must already have a cid bound in UserInfoManager, as GetUid and GetUserInfo do; an
    // empty name stops the request.
    String cid = UserInfoManager.getInstance().getNameById(this.uid);
    if (cid.length() == 0) {
      EmoticonText.logError();
      return;
    }

    this.params.put("platform", "a");
    this.params.put("uid", Long.valueOf(this.uid));
    this.params.put("cid", cid);
    // Only the hex MD5 of the password is sent, never the password itself.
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
