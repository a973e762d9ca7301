/*
 * Finds nearby users for the current position and writes them into AroundUsersCache. start checks
 * the login, gets the system LocationManager and marks the cache Updating. runStep then works
 * through three steps: step 1 requests location updates, step 2 picks a location and sends a
 * LocationQuery, and step 3 requests the cid property for users whose cached name is empty. The
 * listener classes in this package call back into the task and share userIds, locationManager and
 * lastLocation with it. onDone replaces the cache's ids and position with the result, and onFailed
 * returns an Updating cache to Normal.
 */
package app.nearby.task;

import app.download.BaseAction;
import app.im.bridge.AroundUsersCache;
import app.im.bridge.ImSessionManager;
import app.user.UserInfo;
import app.user.UserInfoManager;

import app.core.AppContext;
import app.im.request.location.LocationQuery;
import am.b.a.user.GetUserInfo;
import app.emoji.panel.EmoticonText;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import imsdk.data.IMMyself;
import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NearbyLocationTask extends BaseAction
{
	/**
	 * Holds the result ids in reply order, except the current user, who is moved to index 0;
	 * onDone copies them into the cache in this order.
	 */
	ArrayList<Long> userIds = new ArrayList<Long>();
	/**
	 * Counts runs of step 3; nothing shown resets it, so the fourth run fails the task.
	 */
	private int cidLookupCount;
	/**
	 * Set by start and used by step 1, step 2 and LocationUpdateListener, so runStep depends on
	 * start having succeeded.
	 */
	LocationManager locationManager;
	/**
	 * Written by step 1 and LocationUpdateListener, read by step 2 and onDone.
	 */
	Location lastLocation;
	
	public NearbyLocationTask()
	{
		super();
		this.maxRetryCount = 3;
	}
	
	void parseLocations(JSONObject json) throws JSONException
	{
		// A reply that arrives while ids are already held fails the task instead of being
		// appended.
		if(userIds.size() == 0)
		{
			JSONArray locations = json.getJSONArray("userlocations");
			for(int i=0; i<locations.length(); i++)
			{
				JSONObject entry = (JSONObject)locations.get(i);
				long uid = entry.getLong("uid");
				// A zero uid fails the task and stops the loop; entries parsed before it stay in
				// userIds.
				if(uid == 0)
				{
					failWithServerError();
					break;
				}
				
				UserInfo member = UserInfoManager.getInstance().getUserInfo(uid);
				member.longitude = entry.getDouble("xpos");
				member.latitude = entry.getDouble("ypos");
		    	member.saveFile();
		    	
		    	// the own user always goes first
		    	if(uid == ImSessionManager.getInstance().getUserId())
		    	{
		    		// Example: a reply with uids 5, 9, 7, where 9 is the own id, gives userIds 9,
		    		// 5, 7.
		    		userIds.add(0, uid);
		    	}
		    	else
		    	{
		    		userIds.add(uid);
		    	}
			}
		}
		else
		{
			failWithSdkError();
		}
	}
	
	/**
	 * Lets the listeners rerun a given step through updateRetry.
	 */
	void retryStep(int step)
	{
		updateRetry(step);
	}
	
	private static boolean isGpsEnabled(Context context)  
    {
        // Reads the GPS setting through Settings.Secure; it is consulted only when getBestProvider
        // finds no provider.
        return Settings.Secure.isLocationProviderEnabled(context.getContentResolver(), LocationManager.GPS_PROVIDER);
    }
	
	@Override
	public final void runStep(int step)
	{
		switch(step)
		{
		case 1:
		{
			Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setCostAllowed(true); 
            criteria.setPowerRequirement(Criteria.POWER_HIGH);
            criteria.setBearingRequired(false);
            criteria.setSpeedRequired(false);
            
            // Only enabled providers are considered; with none matching, GPS is used when its
            // setting is on, else the network provider.
            String providerName = locationManager.getBestProvider(criteria, true);
            if(providerName == null)
            {
	            if(isGpsEnabled(AppContext.getContext()))
	            {
	            	providerName = LocationManager.GPS_PROVIDER;
	            }
	            else
	            {
	            	providerName = LocationManager.NETWORK_PROVIDER;
	            }
            }
            // A cached fix, possibly null, so that step 2 has a location even if no update
            // arrives.
            lastLocation = locationManager.getLastKnownLocation(providerName);
            LocationUpdateListener listener = new LocationUpdateListener(this);

            // The network provider is always polled, every 3000 ms with no minimum distance; a
            // different best provider is added at 2000 ms. Both feed one listener, so the first
            // fix from either is the one kept.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, listener);
            if(!providerName.equals(LocationManager.NETWORK_PROVIDER))
            {
            	locationManager.requestLocationUpdates(providerName, 2000, 0, listener);
            }
            
            AppContext.postDelayed(10, new LocationTimeoutTask(this, listener));
		}
		break;
		case 2:
		{
			System.out.println("Step2");
			
			// Keeps a fix from step 1 if there is one; otherwise the cached GPS fix is tried, then
			// the network one.
			if(lastLocation == null)
			{
				lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			
			if(lastLocation == null)
			{
				lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			
			if(lastLocation == null)
			{
				lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			
			if(lastLocation == null)
			{
				lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			
			// fall back to the first enabled provider that has a cached location
			if(lastLocation == null)
			{
		        List<String> providerList = locationManager.getProviders(true);
		        for(String providerName : providerList)
		        {
		        	Location cached = locationManager.getLastKnownLocation(providerName);
		            if(cached != null)
		            {
		            	if(lastLocation == null)
		            	{
		            		lastLocation = cached;
		            		break;
		            	}
		            	else if(cached.getAccuracy() < lastLocation.getAccuracy())
		            	{
		            		lastLocation = cached;
		            		break;
		            	}
	            	}
		        }
			}
			
			// With no location at all the task ends with an error and no query is sent, so onDone
			// can rely on lastLocation.
			if(lastLocation == null)
			{
				finishWithError("无法获取经纬度信息");
			}
			else
			{
				LocationQuery action = new LocationQuery();
				action.longitude = lastLocation.getLongitude();
				action.latitude = lastLocation.getLatitude();
				action.type = 0;
				// Results go to LocationQueryListener; the raw reply goes to LocationRecvListener,
				// which parses it and calls retryNext.
				action.resultCallback = new LocationQueryListener(this);
				action.jsonRecvCallback = new LocationRecvListener(this);
				action.send();
			}
		}
		break;
		case 3:
		{
			cidLookupCount++;
			
			// Runs 1 to 3 either send a request or finish; run 4 fails.
			if(cidLookupCount > 3)
			{
				failWithSdkError();
				break;
			}
			
			boolean need = false;
			GetUserInfo action = new GetUserInfo();
			action.addProperty("cid");
			action.resultCallback = new LocationInfoListener(this);
			// When the request ends, LocationRetryListener asks for step 3 again, so lookups
			// repeat until every name is present or the limit is hit.
			action.jsonRecvCallback = new LocationRetryListener(this);
			for(long uid : userIds)
			{
				// Zero ids are logged and left out of the request.
				if(uid == 0)
				{
					EmoticonText.logError();
					continue;
				}
				// Only users without a cached name are requested; if every user has one, no
				// request is sent and the task finishes.
				if(UserInfoManager.getInstance().getNameById(uid).length() == 0)
				{
					need = true;
					action.addUid(uid);
				}
			}
			if(need)
			{
				action.send();
			}
			else
			{
				finishOk();
			}
		}
		break;
		}
		
	}
	
	@Override
	public final void onPrepare()
	{
		
	}
	
	@Override
	public final void start()
	{
		// Each failed check ends the task through failWithSdkError before the cache state is
		// touched.
		if(ImSessionManager.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logined)
		{
			failWithSdkError();
		}
		else if(AppContext.getContext() == null)
		{
			failWithSdkError();
		}
		else
		{
			locationManager = (LocationManager)AppContext.getContext().getSystemService(Context.LOCATION_SERVICE);
			if(locationManager == null)
			{
				failWithSdkError();
			}
			else
			{
				// Marks the cache as updating until onDone or onFailed sets it back to Normal.
				AroundUsersCache.getInstance().state = IMMyselfAround.State.Updating;
			}
		}
	}
	
	@Override
	public final void onDone()
	{
		// The cache is cleared first, so it holds only this search's ids, with the own user first.
		AroundUsersCache.getInstance().clearAll();
		for(long uid : userIds)
		{
			AroundUsersCache.getInstance().addId(uid);
		}
		// The next pages are asked for around this same position.
		AroundUsersCache.getInstance().longitude = lastLocation.getLongitude();
		AroundUsersCache.getInstance().latitude = lastLocation.getLatitude();
		
		AroundUsersCache.getInstance().state = IMMyselfAround.State.Normal;
		AroundUsersCache.getInstance().saveFile();
	}
	
	@Override
	public final void onFailed(String msg)
	{
		// A failed update releases the updating state.
		if(AroundUsersCache.getInstance().state == IMMyselfAround.State.Updating)
		{
			// Only Updating is reset, so another state such as Paging is left as it is.
			AroundUsersCache.getInstance().state = IMMyselfAround.State.Normal;
		}
	}
}
