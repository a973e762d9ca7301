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
	private int retryCount2;
	
	public NearbyUserTask()
	{
		super();
		this.maxRetryCount = 2;
	}
	
	/**
	 * Records each returned user's position and keeps the own id at the front of userIds; a zero
	 * uid fails the task and stops parsing, leaving earlier entries in place.
	 */
	void parseLocations(JSONObject jobj) throws JSONException
	{
		JSONArray lp = jobj.getJSONArray("userlocations");
		for(int i=0; i<lp.length(); i++)
		{
			JSONObject o = (JSONObject)lp.get(i);
			long uid = o.getLong("uid");
			if(uid == 0)
			{
				failWithServerError();
				break;
			}
			
			UserInfo member = UserInfoManager.getInstance().getUserInfo(uid);
			member.longitude = o.getDouble("xpos");
			member.latitude = o.getDouble("ypos");
	    	member.saveFile();
	    	
	    	// the own user always goes first
	    	if(uid == ImSessionManager.getInstance().getSelfUserId())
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
		goToStep(step);
	}
	
	@Override
	public final void runStep(int step)
	{
		// Step 1 queries locations and step 3 fetches missing cids; no other step does anything
		// here.
		switch(step)
		{
		case 1:
		{
			LocationQuery action = new LocationQuery();
			action.longitude = AroundUsersCache.getInstance().longitude;
			action.latitude = AroundUsersCache.getInstance().latitude;
			action.type = 0;
			action.successListener = new UserQueryListener(this);
			action.doneEndListener = new UserRecvListener(this);
			action.start();
		}
		break;
		case 3:
		{
			// This counter is never reset, so step 3 runs at most three times per task before it
			// fails.
			retryCount2++;
			
			if(retryCount2 > 3)
			{
				failWithSdkError();
				break;
			}
			
			boolean need = false;
			GetUserInfo action = new GetUserInfo();
			action.addProperty("cid");
			action.successListener = new UserInfoRecvListener(this);
			action.doneEndListener = new RetryRecvListener(this);
			for(long uid : userIds)
			{
				// Only users whose cid is still empty are requested, so each pass asks for fewer
				// ids.
				if(UserInfoManager.getInstance().getCid(uid).length() == 0)
				{
					need = true;
					action.addUid(uid);
				}
			}
			if(need)
			{
				action.start();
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
		// Calling start directly always fails this task.
		failWithSdkError();
	}

	@Override
	public final void onDone()
	{
		// Results count only while the cache is still paging; otherwise the collected ids are
		// dropped.
		if(AroundUsersCache.getInstance().state == IMMyselfAround.State.Paging)
		{
			AroundUsersCache.getInstance().addUsers(userIds);
			// A page of fewer than 28 users sets the state back to Normal, and 28 or more sets
			// ReachEnd.
			if(userIds.size() < 28)
			{
				AroundUsersCache.getInstance().state = IMMyselfAround.State.Normal;
			}
			else
			{
				AroundUsersCache.getInstance().state = IMMyselfAround.State.ReachEnd;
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
