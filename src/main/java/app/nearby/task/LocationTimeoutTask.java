package app.nearby.task;

/**
 * Runs when no fix came in time: stops the updates and moves on to step 2, which falls back to the
 * last known locations.
 */
final class LocationTimeoutTask implements Runnable
{
	private NearbyLocationTask owner;
	private LocationUpdateListener listener;
	
	LocationTimeoutTask(NearbyLocationTask owner, LocationUpdateListener listener)
	{
		this.owner = owner;
		this.listener = listener;
	}
	
	@Override
	public final void run()
	{
		// Updates are removed in every case, also when a fix has already moved the task on.
		owner.locationManager.removeUpdates(listener);
		// A fix that already arrived has moved the task on; then this does nothing.
		if(!owner.isOver() && owner.getRetryCount() == 1)
		{
			owner.retryNext();
		}
	}
}
