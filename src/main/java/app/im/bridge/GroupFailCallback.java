/*
 * When the team sync fails, does exactly what success does: it sets groupInited and posts
 * "GroupInitialized". A failed sync therefore still counts as initialized.
 */
package app.im.bridge;

import app.storage.NotificationCenter;
import app.download.BaseAction;

final class GroupFailCallback implements BaseAction.ActionFailedListener {
    private ImSessionManager session;

    GroupFailCallback(ImSessionManager session) {
        this.session = session;
    }

    @Override
    public final void onActionFailed(String ignored) {
        this.session.groupInited = true;
        NotificationCenter.getInstance().postNotificationName("GroupInitialized");
    }
}
