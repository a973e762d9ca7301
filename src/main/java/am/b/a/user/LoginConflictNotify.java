/*
 * Handles the server's login-conflict push by posting a LoginConflict notification while the
 * session is logged in, and ignores the push otherwise.
 */
package am.b.a.user;

import am.core.base.service.socket.PushHandler;
import app.storage.NotificationCenter;
import app.im.bridge.ImSessionManager;
import sdkcore.im.protocol.CommandId;

import org.json.JSONObject;

public final class LoginConflictNotify extends PushHandler
{
  public LoginConflictNotify() { this.commandId = CommandId.IM_PUSH_CMD_USER_LOGIN_CONFLICT.getValue(); }

  @Override
  public final void onMessage(JSONObject input) {
    if (!ImSessionManager.getInstance().isLoggedIn())
      return;
    NotificationCenter.getInstance().postNotificationName("LoginConflict");
  }
}
