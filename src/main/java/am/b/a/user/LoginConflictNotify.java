package am.b.a.user;

import sdkcore.base.common.service.command.NetworkPushMessage;
import app.storage.NotificationCenter;
import app.im.bridge.ImSessionManager;
import sdkcore.im.protocol.CommandId;

import org.json.JSONObject;

public final class LoginConflictNotify extends NetworkPushMessage
{
  public LoginConflictNotify() { this.commandCode = CommandId.IM_PUSH_CMD_USER_LOGIN_CONFLICT.getValue(); }

  @Override
  public final void onResponse(JSONObject input) {
    if (!ImSessionManager.getInstance().isLoggedIn())
      return;
    NotificationCenter.getInstance().postNotificationName("LoginConflict");
  }
}
