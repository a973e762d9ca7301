package app.team.action;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * The team id request failed; TeamSync ends with the network error.
 */
final class TeamSyncFailedListener implements NetworkCodes.ResultCallback {
    private TeamSync owner;

    TeamSyncFailedListener(TeamSync owner) {
        this.owner = owner;
    }

    @Override
    public void onCommonFailed(NetworkCodes.ErrorType type, long errorCode, JSONObject errorData) {
        // Only the type is passed on; the error code and data are dropped.
        this.owner.onNetworkError(type);
    }
}
