/*
 * Receives location fixes for step 1 of NearbyLocationTask. On the first fix it unregisters itself
 * from every provider it was registered with, stores the fix in the task's lastLocation, and calls
 * retryNext only when the task's retry count is 1. The provider callbacks only print a trace.
 */
package app.nearby.task;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class LocationUpdateListener implements LocationListener
{
	private NearbyLocationTask owner;
	
	LocationUpdateListener(NearbyLocationTask owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onLocationChanged(Location location)
	{
		System.out.println("onLocationChanged");
		owner.locationManager.removeUpdates(this);
		owner.lastLocation = location;
		if(owner.getRetryCount() == 1)
		{
			owner.retryNext();
		}
	}

	@Override
	public final void onProviderDisabled(String provider)
	{
		System.out.println("onProviderDisabled");
	}

	@Override
	public final void onProviderEnabled(String provider)
	{
		System.out.println("onProviderEnabled");
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras)
	{
		System.out.println("onStatusChanged");
	}
}
