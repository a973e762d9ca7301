package app.friend.action;

import app.download.BaseAction;

/**
 * The blacklist message could not be sent: the action fails with its text.
 */
final class BlacklistAddFailedListener implements BaseAction.ActionFailedListener {
    private BlacklistAction owner;

    BlacklistAddFailedListener(BlacklistAction owner) {
        this.owner = owner;
    }

    @Override
    public void onActionFailed(String info) {
        // The failure text reaches the action unchanged; this listener makes no retry itself.
        this.owner.finishWithError(info);
    }
}
