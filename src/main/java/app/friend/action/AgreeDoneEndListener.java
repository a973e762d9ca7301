/*
 * Handles the end of the agree message send: it finishes the request if the friend was already
 * added, and otherwise marks the message as sent.
 */
package app.friend.action;

import app.download.BaseAction;

final class AgreeDoneEndListener implements BaseAction.ActionDoneEndListener {
    private AgreeFriendRequest owner;

    AgreeDoneEndListener(AgreeFriendRequest owner) {
        this.owner = owner;
    }

    @Override
    public void onActionDoneEnd() {
        if (this.owner.friendAdded) {
            this.owner.finishOk();
        } else {
            this.owner.messageSent = true;
        }
    }
}
