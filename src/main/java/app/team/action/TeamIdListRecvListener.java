/*
 * Parses the team id list reply for TeamSync, appending each id from teamidlist to the sync's
 * teamIds and calling retryNext once every id is accepted.
 */
package app.team.action;

import app.net.socket.NetworkCodes.JsonRecvCallback;
import app.im.bridge.ImSessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TeamIdListRecvListener implements JsonRecvCallback {
    private TeamSync owner;

    TeamIdListRecvListener(TeamSync owner) {
        this.owner = owner;
    }

    @Override
    public void onRecvEnd(JSONObject json) throws JSONException {
        // Ignore replies that belong to an earlier session.
        if (this.owner.getSessionUid() != ImSessionManager.getInstance().getUserId()) {
            return;
        }
        JSONArray idArray = json.getJSONArray("teamidlist");
        for (int i = 0; i < idArray.length(); i++) {
            long teamId = idArray.getLong(i);
            // A zero id or a repeated id fails the sync with a server error at once, and ids added
            // so far stay in teamIds. For example, [5, 7, 5] adds 5 and 7 and then fails on the
            // second 5.
            if (teamId == 0) {
                this.owner.failWithServerError();
                return;
            } else if (this.owner.teamIds.contains(Long.valueOf(teamId))) {
                this.owner.failWithServerError();
                return;
            } else {
                this.owner.teamIds.add(Long.valueOf(teamId));
            }
        }
        this.owner.retryNext();
    }
}
