package app.nearby.task;

import app.net.socket.NetworkCodes.JsonRecvCallback;

import org.json.JSONObject;

/**
 * Runs when a cid request ends and repeats step 2 unless the task is already over.
 */
final class RetryRecvListener implements JsonRecvCallback
{
	private NearbyUserTask owner;
	
	RetryRecvListener(NearbyUserTask owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void onRecvEnd(JSONObject json)
	{
		if(!owner.isOver())
		{
			owner.retryStep(2);
		}
	}
}
