/*
 * When the friend list sync fails, calls EmoticonText.logError, then sets relationsInited and
 * posts the same "UsersRelationsInitialzed" notification as success, so waiting code proceeds
 * either way.
 */
package app.im.bridge;

import app.storage.NotificationCenter;
import app.download.BaseAction;
import app.emoji.panel.EmoticonText;

final class RelationFailCallback implements BaseAction.ActionFailedListener {
    private ImSessionManager session;

    RelationFailCallback(ImSessionManager session) {
        this.session = session;
    }

    @Override
    public final void onActionFailed(String ignored) {
        EmoticonText.logError();
        this.session.relationsInited = true;
        NotificationCenter.getInstance().postNotificationName("UsersRelationsInitialzed");
    }
}
