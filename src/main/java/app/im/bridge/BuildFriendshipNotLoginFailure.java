/*
 * Sends the value UsersRelations.lastError holds when run() executes to the listener's onFailure.
 * A null listener is not allowed.
 */
package app.im.bridge;

import imsdk.data.IMMyself;

final class BuildFriendshipNotLoginFailure implements Runnable
{
    @Override
    public final void run()
    {
        this.listener.onFailure(UsersRelations.lastError);
    }

    BuildFriendshipNotLoginFailure(IMMyself.OnActionListener listener)
    {
        this.listener = listener;
    }

    private final IMMyself.OnActionListener listener;
}
