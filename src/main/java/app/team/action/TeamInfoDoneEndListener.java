package app.team.action;

import app.download.BaseAction;

/**
 * One team's info is loaded; when no team is left pending, TeamSync moves past its last step and
 * finishes.
 */
final class TeamInfoDoneEndListener implements BaseAction.ActionDoneEndListener {
    private TeamSync owner;
    private final TeamInfoAction info;

    TeamInfoDoneEndListener(TeamSync owner, TeamInfoAction info) {
        this.owner = owner;
        this.info = info;
    }

    @Override
    public void onActionDoneEnd() {
        // Ids not in the pending set leave it unchanged.
        this.owner.pendingTeamIds.remove(Long.valueOf(this.info.teamId));
        // Only a removal that leaves no pending ids moves TeamSync on.
        if (this.owner.pendingTeamIds.isEmpty()) {
            this.owner.retryNext();
        }
    }
}
