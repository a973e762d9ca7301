/*
 * A Runnable whose run starts a ConnectionManager login.
 */
package am.b.a.user;

import app.im.client.ConnectionManager;

final class SyncRunnable
  implements Runnable
{
  SyncRunnable(SyncRunnableOwner owner)
  {
  }

  @Override
  public final void run() {
    ConnectionManager.getInstance().login();
  }
}
