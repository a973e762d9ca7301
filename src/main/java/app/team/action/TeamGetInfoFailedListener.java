package app.team.action;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * A request of TeamInfoAction (info, members or names) failed; the action ends with the network
 * error.
 */
final class TeamGetInfoFailedListener implements NetworkCodes.ResultCallback {
    private TeamInfoAction owner;

    TeamGetInfoFailedListener(TeamInfoAction owner) {
        this.owner = owner;
    }

    @Override
    public void onCommonFailed(NetworkCodes.ErrorType type, long errorCode, JSONObject errorData) {
        // One listener serves all three requests, so any failing step ends the whole action.
        this.owner.onNetworkError(type);
    }
}
