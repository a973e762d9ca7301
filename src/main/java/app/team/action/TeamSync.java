/*
 * Synchronises the logged-in user's team list. start clears both id lists and fails when no user
 * is logged in or the user id is 0. Step 1 fetches the team ids, which TeamIdListRecvListener
 * appends to teamIds before calling retryNext. Step 2 copies the ids into pendingTeamIds and
 * starts one TeamInfoAction per team; onDone stores teamIds in the session.
 */
package app.team.action;

import app.download.BaseAction;
import app.im.command.team.TeamIdsFetch;
import app.im.bridge.ImSessionManager;

import java.util.ArrayList;
import java.util.Iterator;

public final class TeamSync extends BaseAction {
    ArrayList<Long> teamIds = new ArrayList();
    ArrayList<Long> pendingTeamIds = new ArrayList();

    public TeamSync() {
        super();
        maxRetryCount = 2;
    }

    @Override
    public void onDone() {
        ImSessionManager.getInstance().setTeamIds(this.teamIds);
    }

    @Override
    public void start() {
        // Clearing here lets a restarted sync begin from empty lists, which the duplicate check in
        // the id listener and the pending check in step 2 rely on.
        this.teamIds.clear();
        this.pendingTeamIds.clear();
        if (!ImSessionManager.getInstance().isLoggedIn()) {
            failWithSdkError();
        } else if (ImSessionManager.getInstance().getUserId() == 0) {
            failWithSdkError();
        }
    }

    @Override
    public void runStep(int step) {
        switch (step) {
            case 1:
                TeamIdsFetch listFetcher = new TeamIdsFetch();
                listFetcher.resultCallback = new TeamSyncFailedListener(this);
                listFetcher.jsonRecvCallback = new TeamIdListRecvListener(this);
                listFetcher.userId = ImSessionManager.getInstance().getUserId();
                listFetcher.send();
                return;
            case 2:
                // With no teams there is nothing to fetch per team, so step 2 calls retryNext
                // straight away.
                if (this.teamIds.size() == 0) {
                    retryNext();
                    return;
                } else if (this.pendingTeamIds.size() != 0) {
                    failWithSdkError();
                    return;
                } else {
                    this.pendingTeamIds.addAll(this.teamIds);
                    Iterator<Long> iterator = this.teamIds.iterator();
                    while (iterator.hasNext()) {
                        long teamId = iterator.next().longValue();
                        // Each per-team action gets listeners tied back to this sync, and the done
                        // listener also receives the action itself.
                        TeamInfoAction infoFetcher = new TeamInfoAction();
                        infoFetcher.failedListener = new TeamSyncInfoFailedListener(this);
                        infoFetcher.doneEndListener = new TeamInfoDoneEndListener(this, infoFetcher);
                        infoFetcher.teamId = teamId;
                        infoFetcher.begin();
                    }
                    return;
                }
            default:
                return;
        }
    }
}
