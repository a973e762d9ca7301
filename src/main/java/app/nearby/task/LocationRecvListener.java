/*
 * Handles the end of a NearbyLocationTask location query: the reply's users are parsed into the
 * task's id list, then retryNext is called on the task.
 */
package app.nearby.task;

import app.net.socket.NetworkCodes.JsonRecvCallback;

import org.json.JSONException;
import org.json.JSONObject;

final class LocationRecvListener implements JsonRecvCallback
{
	private NearbyLocationTask owner;
	
	LocationRecvListener(NearbyLocationTask owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void onRecvEnd(JSONObject json) throws JSONException
	{
		owner.parseLocations(json);
		owner.retryNext();
	}
}
