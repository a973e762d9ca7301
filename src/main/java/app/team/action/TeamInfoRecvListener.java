/*
 * Handles the team info reply for TeamInfoAction, whose teaminfolist must hold exactly one entry.
 * The entry's teamid is checked against the action's team id before infoLoaded is set, and the
 * action finishes here if its members are already loaded.
 */
package app.team.action;

import app.net.socket.NetworkCodes.JsonRecvCallback;
import app.im.bridge.ImSessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TeamInfoRecvListener implements JsonRecvCallback {
    private TeamInfoAction owner;

    TeamInfoRecvListener(TeamInfoAction owner) {
        this.owner = owner;
    }

    @Override
    public void onRecvEnd(JSONObject json) throws JSONException {
        JSONArray teamInfoList = json.getJSONArray("teaminfolist");
        // An empty list removes the team from the session and saves only if the removal changed
        // anything; the action is neither failed nor finished here.
        if (teamInfoList.length() == 0) {
            if (ImSessionManager.getInstance().removeTeam(this.owner.teamId)) {
                ImSessionManager.getInstance().saveFile();
            }
        } else if (teamInfoList.length() != 1) {
            this.owner.failWithSdkError();
        } else {
            this.owner.teamInfo = (JSONObject) teamInfoList.get(0);
            if (this.owner.teamInfo instanceof JSONObject) {
                long id = this.owner.teamInfo.getLong("teamid");
                // A zero id counts as a server error; any other mismatch counts as an SDK error.
                if (id == 0) {
                    this.owner.failWithServerError();
                } else if (id != this.owner.teamId) {
                    this.owner.failWithSdkError();
                } else {
                    this.owner.infoLoaded = true;
                    if (this.owner.membersLoaded) {
                        this.owner.finishOk();
                    }
                }
            } else {
                this.owner.failWithSdkError();
            }
        }
    }
}
