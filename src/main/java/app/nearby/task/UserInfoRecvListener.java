package app.nearby.task;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * Runs when a cid request fails: ends the task with a network or SDK error.
 */
final class UserInfoRecvListener implements NetworkCodes.ResultCallback
{
	private NearbyUserTask owner;
	
	UserInfoRecvListener(NearbyUserTask owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void onCommonFailed(NetworkCodes.ErrorType type, long errorCode, JSONObject errorData)
	{
		// Only the type is passed on; the error code and data are dropped.
		owner.onNetworkError(type);
	}
}
