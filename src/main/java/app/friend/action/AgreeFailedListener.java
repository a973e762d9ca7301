package app.friend.action;

import app.download.BaseAction;

/**
 * The agree message could not be sent: the agree action fails with its text.
 */
final class AgreeFailedListener implements BaseAction.ActionFailedListener {
    private AgreeFriendRequest owner;

    AgreeFailedListener(AgreeFriendRequest owner) {
        this.owner = owner;
    }

    @Override
    public void onActionFailed(String info) {
        // The send failure text becomes the action's error text without any change.
        this.owner.finishWithError(info);
    }
}
