package app.team.action;

import app.net.socket.NetworkCodes.JsonRecvCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the member ids of the reply; TeamInfoAction then moves on to fetch unknown names.
 */
final class TeamGetMembersRecvListener implements JsonRecvCallback {
    private TeamInfoAction owner;

    TeamGetMembersRecvListener(TeamInfoAction owner) {
        this.owner = owner;
    }

    @Override
    public void onRecvEnd(JSONObject json) throws JSONException {
        // getJSONArray throws when uidlist is missing, and NetworkCodes turns that into a
        // RecvError.
        JSONArray uids = json.getJSONArray("uidlist");
        // Cleared first, so the reply replaces the member list instead of extending it.
        this.owner.memberIds.clear();
        for (int i = 0; i < uids.length(); i++) {
            this.owner.memberIds.add(uids.getLong(i));
        }
        this.owner.retryNext();
    }
}
