/*
 * When the member user info reply arrives, marks TeamInfoAction's members as loaded and finishes
 * the action if the team info reply has already been handled.
 */
package app.team.action;

import app.net.socket.NetworkCodes.JsonRecvCallback;

import org.json.JSONObject;

final class TeamInfoDoneListener implements JsonRecvCallback {
    private TeamInfoAction owner;

    TeamInfoDoneListener(TeamInfoAction owner) {
        this.owner = owner;
    }

    @Override
    public void onRecvEnd(JSONObject json) {
        this.owner.membersLoaded = true;
        if (this.owner.infoLoaded) {
            this.owner.finishOk();
        }
    }
}
