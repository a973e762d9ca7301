package am.b.a.user;

import sdkcore.im.protocol.ConnectionManager;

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
