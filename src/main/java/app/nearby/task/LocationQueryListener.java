package app.nearby.task;

import app.net.socket.NetworkCodes;

import org.json.JSONObject;

/**
 * Runs when the nearby-user query fails: ends the task with a network or SDK error.
 */
final class LocationQueryListener implements NetworkCodes.ResultCallback
{
	private NearbyLocationTask owner;
	
	LocationQueryListener(NearbyLocationTask owner)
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
