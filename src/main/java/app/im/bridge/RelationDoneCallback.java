/*
 * When the friend list sync succeeds, sets relationsInited, which isRelationsReady reads, and
 * posts "UsersRelationsInitialzed". Observers must use that exact spelling.
 */
package app.im.bridge;

import app.storage.NotificationCenter;
import app.download.BaseAction;

final class RelationDoneCallback implements BaseAction.ActionDoneEndListener {
    private ImSessionManager session;

    RelationDoneCallback(ImSessionManager session) {
        this.session = session;
    }

    @Override
    public final void onActionDoneEnd() {
        this.session.relationsInited = true;
        NotificationCenter.getInstance().postNotificationName("UsersRelationsInitialzed");
    }
}
