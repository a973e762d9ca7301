package app.group.task;

import app.net.socket.NetworkCodes;
import im.team.info.GroupInfoCache;
import im.team.info.TeamInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the group info of the reply, then marks the info branch of GroupInviteTask as concluded
 * like InviteInfoAckCallback.
 */
final class InviteInfoSuccessCallback implements NetworkCodes.JsonRecvCallback {

    private GroupInviteTask task;
    InviteInfoSuccessCallback(GroupInviteTask task) {
        this.task = task;
    }

    @Override
    public void onRecvEnd(JSONObject json) throws JSONException {
        // A missing key throws JSONException before the branch is marked concluded.
        JSONArray infos = json.getJSONArray("teaminfolist");
        // An empty list skips the cache but still concludes the branch.
        if (infos.length() > 0) {
            TeamInfo team = GroupInfoCache.getInstance().getTeamInfo(this.task.groupId);
            // Only the first entry is read.
            team.loadFromJson(infos.getJSONObject(0));
            team.saveFile();
        }
        new InviteInfoAckCallback(this.task).onRecvEnd(json);
    }

}
