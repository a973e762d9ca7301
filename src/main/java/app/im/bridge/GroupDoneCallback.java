/*
 * When the team sync succeeds, sets the session's groupInited flag, which isGroupsReady reads, and
 * posts "GroupInitialized" through NotificationCenter.
 */
package app.im.bridge;

import app.storage.NotificationCenter;
import app.download.BaseAction;

final class GroupDoneCallback implements BaseAction.ActionDoneEndListener {
    private ImSessionManager session;

    GroupDoneCallback(ImSessionManager session) {
        this.session = session;
    }

    @Override
    public final void onActionDoneEnd() {
        this.session.groupInited = true;
        NotificationCenter.getInstance().postNotificationName("GroupInitialized");
    }
}
