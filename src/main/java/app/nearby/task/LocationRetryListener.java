/*
 * When a cid lookup request ends, asks the owning NearbyLocationTask to run step 3 again, unless
 * the task is already over.
 */
package app.nearby.task;

import app.net.socket.NetworkCodes.JsonRecvCallback;

import org.json.JSONObject;

final class LocationRetryListener implements JsonRecvCallback
{
	private NearbyLocationTask owner;
	
	LocationRetryListener(NearbyLocationTask owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void onRecvEnd(JSONObject json)
	{
		if(!owner.isOver())
		{
			owner.retryStep(3);
		}
	}
}
