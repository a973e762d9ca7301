package app.team.action;

import app.download.BaseAction;

/**
 * Loading one team's info failed; TeamSync ends with the same text.
 */
final class TeamSyncInfoFailedListener implements BaseAction.ActionFailedListener {
    private TeamSync owner;

    TeamSyncInfoFailedListener(TeamSync owner) {
        this.owner = owner;
    }

    @Override
    public void onActionFailed(String info) {
        // One team's failure text becomes the error of the whole sync.
        this.owner.finishWithError(info);
    }
}
