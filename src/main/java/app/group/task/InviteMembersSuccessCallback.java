package app.group.task;

import app.net.socket.NetworkCodes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the member ids of the reply in GroupInviteTask, which moves on to fetch unknown names.
 */
final class InviteMembersSuccessCallback implements NetworkCodes.JsonRecvCallback {

    private GroupInviteTask task;
    InviteMembersSuccessCallback(GroupInviteTask task) {
        this.task = task;
    }

    @Override
    public void onRecvEnd(JSONObject json) throws JSONException {
        JSONArray uids = json.getJSONArray("uidlist");
        // The list is cleared first, so a repeated reply replaces the ids instead of adding
        // duplicates.
        this.task.memberIds.clear();
        // An empty list leaves memberIds empty, and the task still advances.
        for (int i = 0; i < uids.length(); i++) {
            this.task.memberIds.add(uids.getLong(i));
        }
        this.task.retryNext();
    }

}
