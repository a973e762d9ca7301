/*
 * When the custom user info fetch succeeds, sets the session's customUserInfoInited flag and posts
 * "CustomUserInfoInitialized" through NotificationCenter.
 */
package app.im.bridge;

import app.storage.NotificationCenter;
import app.download.BaseAction;

final class CustomUserInfoDoneCallback implements BaseAction.ActionDoneEndListener {
    private ImSessionManager session;

    CustomUserInfoDoneCallback(ImSessionManager session) {
        this.session = session;
    }

    @Override
    public final void onActionDoneEnd() {
        this.session.customUserInfoInited = true;
        NotificationCenter.getInstance().postNotificationName("CustomUserInfoInitialized");
    }
}
