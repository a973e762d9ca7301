package app.friend.action;

import app.download.BaseAction;

/**
 * The blacklist message was sent: moves on to step 4.
 */
final class BlacklistAddDoneEndListener implements BaseAction.ActionDoneEndListener {
    private BlacklistAction owner;

    BlacklistAddDoneEndListener(BlacklistAction owner) {
        this.owner = owner;
    }

    @Override
    public void onActionDoneEnd() {
        // The done event carries nothing, so only the step index changes here.
        this.owner.retryNext();
    }
}
