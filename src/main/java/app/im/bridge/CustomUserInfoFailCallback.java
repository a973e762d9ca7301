/*
 * Failure path of the custom user info fetch. It calls EmoticonText.logError, then sets
 * customUserInfoInited and posts the same "CustomUserInfoInitialized" notification as success, so
 * waiting code proceeds either way.
 */
package app.im.bridge;

import app.storage.NotificationCenter;
import app.download.BaseAction;
import app.emoji.panel.EmoticonText;

final class CustomUserInfoFailCallback implements BaseAction.ActionFailedListener {
    private ImSessionManager session;

    CustomUserInfoFailCallback(ImSessionManager session) {
        this.session = session;
    }

    @Override
    public final void onActionFailed(String ignored) {
        EmoticonText.logError();
        this.session.customUserInfoInited = true;
        NotificationCenter.getInstance().postNotificationName("CustomUserInfoInitialized");
    }
}
