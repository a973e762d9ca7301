package app.nearby.task;

import app.download.BaseAction;
import app.im.bridge.AroundUsersCache;
import app.im.bridge.ImSessionManager;
import app.user.UserInfo;
import app.user.UserInfoManager;

import app.im.request.location.LocationQuery;
import am.b.a.user.GetUserInfo;

import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task that loads one more page of nearby users around the cached position, then fetches the cid
 * of every listed user that has none yet.
 */
public final class NearbyUserTask extends BaseAction
{
	ArrayList<Long> userIds = new ArrayList<Long>();
	private int lastStep;
	private int cidLookupCount;
	
	public NearbyUserTask()
	{
		super();
		this.maxRetryCount = 2;
	}
	
	/**
	 * Records each returned user's position and keeps the own id at the front of userIds; a zero
	 * uid fails the task and stops parsing, leaving earlier entries in place.
	 */
	void parseLocations(JSONObject json) throws JSONException
	{
		JSONArray locations = json.getJSONArray("userlocations");
		for(int i=0; i<locations.length(); i++)
		{
			JSONObject entry = (JSONObject)locations.get(i);
			long uid = entry.getLong("uid");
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
	    		userIds.add(0, uid);
	    	}
	    	else
	    	{
	    		userIds.add(uid);
	    	}
		}
	}
	
	void retryStep(int step)
	{
		updateRetry(step);
	}
	
	@Override
	public final void runStep(int step)
	{
		// Step 1 queries locations and step 2 fetches missing cids.
		switch(step)
		{
		case 1:
		{
			LocationQuery action = new LocationQuery();
			action.longitude = AroundUsersCache.getInstance().longitude;
			action.latitude = AroundUsersCache.getInstance().latitude;
			action.type = 0;
			// Each full page of 28 already cached moves the query one page further.
			action.page = AroundUsersCache.getInstance().getPaths().size() / 28;
			action.resultCallback = new UserQueryListener(this);
			action.jsonRecvCallback = new UserRecvListener(this);
			action.send();
		}
		break;
		case 2:
		{
			// This counter is never reset, so step 2 runs at most three times per task before it
			// fails.
			cidLookupCount++;
			
			if(cidLookupCount > 3)
			{
				failWithSdkError();
				break;
			}
			
			boolean need = false;
			GetUserInfo action = new GetUserInfo();
			action.addProperty("cid");
			action.resultCallback = new UserInfoRecvListener(this);
			action.jsonRecvCallback = new RetryRecvListener(this);
			for(long uid : userIds)
			{
				// Only users whose cid is still empty are requested, so each pass asks for fewer
				// ids.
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
				// With no cid missing there is nothing to ask for and the task ends here.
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
		// Paging needs a logged-in session.
		if(!ImSessionManager.getInstance().isLoggedIn())
		{
			failWithSdkError();
		}
	}

	@Override
	public final void onDone()
	{
		// Results count only while the cache is still paging; otherwise the collected ids are
		// dropped.
		if(AroundUsersCache.getInstance().state == IMMyselfAround.State.Paging)
		{
			AroundUsersCache.getInstance().addIds(userIds);
			// A page of fewer than 28 users is the last one and sets ReachEnd; a full page sets the
			// state back to Normal.
			if(userIds.size() < 28)
			{
				AroundUsersCache.getInstance().state = IMMyselfAround.State.ReachEnd;
			}
			else
			{
				AroundUsersCache.getInstance().state = IMMyselfAround.State.Normal;
			}
			AroundUsersCache.getInstance().saveFile();
		}
	}

	@Override
	public final void onFailed(String msg)
	{
		// A failed page releases the paging state so that another page can be requested.
		if(AroundUsersCache.getInstance().state == IMMyselfAround.State.Paging)
		{
			AroundUsersCache.getInstance().state = IMMyselfAround.State.Normal;
		}
	}
}
