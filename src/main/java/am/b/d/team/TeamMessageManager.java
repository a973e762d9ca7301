package am.b.d.team;

import static app.emoji.panel.EmoticonText.logError;

import app.im.bridge.ImSessionManager;
import app.message.base.MessageCache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-user caches of team messages. Every lookup first requires that the cached uid is set and
 * still matches the session uid.
 */
public final class TeamMessageManager extends MessageCache{
	
	private static volatile TeamMessageManager instance = null;

	public static TeamMessageManager getInstance() {
		if (instance == null) {
			synchronized (TeamMessageManager.class) {
				if (instance == null) {
					instance = new TeamMessageManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Replaces the singleton unconditionally; callers holding the old instance keep its stale
	 * caches.
	 */
	public static void resetInstance() {
		synchronized (TeamMessageManager.class) {
			instance = new TeamMessageManager();
		}
	}

	/**
	 * Looks up by localId alone in localMessages; the team id is only used when a new entry is created
	 * and loaded from file.
	 */
	public final TeamMessage getTeamMessage(long teamId,long localId){
		
		if(this.currentUid == 0){
			logError();
			return null;
		}
		
		if(currentUid != ImSessionManager.getInstance().getUserId()){
			logError();
			return null;
		}
		
		if(teamId == 0){
			logError();
			return null;
		}
		
		String key = String.valueOf(localId);
		TeamMessage result = (TeamMessage)localMessages.get(key);
		
		if(result == null){
			result = new TeamMessage();						
			result.senderId = ImSessionManager.getInstance().getCachedName();
			result.teamId = teamId;
			result.localId = localId;
			result.readFromFile();
			localMessages.put(key, result);
		}
		return result;
		
	}
	
	/**
	 * Server records are keyed "teamId_msgId" in receivedMessages, so a repeated record returns
	 * the first parsed instance unchanged.
	 */
	public final TeamMessage getOrCreateTeamMessage(JSONObject messageJson){
		
		if(this.currentUid == 0){
			logError();
			return null;
		}
		
		if(currentUid != ImSessionManager.getInstance().getUserId()){
			logError();
			return null;
		}
		
		if(messageJson == null){
			logError();
			return null;
		}
		
		// Never true once the null check has passed.
		if((messageJson instanceof JSONObject) == false){
			logError();
			return null;
		}

		
		TeamMessage result = null;
		try {
			long teamId = messageJson.getLong("toteamid");
			long msgId = messageJson.getLong("msgid");
			
			if(teamId == 0){
				logError();
				return null;
			}
			if(msgId == 0){
				logError();
				return null;
			}
			
			String mapKey = Long.toString(teamId) + "_" + msgId;
			result = (TeamMessage)receivedMessages.get(mapKey);
			if(result == null){
				result = new TeamMessage(messageJson);
				receivedMessages.put(mapKey, result);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			logError();
			return null;
		}
		return result;
		
	}
	
	/**
	 * Applies only to sent messages (outgoing false) that have both a localId and a msgId. The
	 * message moves from the localId-keyed map to sentMessages under "teamId_msgId".
	 */
	public final void moveToSent(TeamMessage teamMessage){
		
		if(this.currentUid == 0){
			logError();
			return;
		}
		
		if(currentUid != ImSessionManager.getInstance().getUserId()){
			logError();
			return;
		}
		
		if(teamMessage == null){
			logError();
			return;
		}
		
		if(teamMessage.outgoing){
			logError();
			return;
		}
		
		if(teamMessage.localId == 0){
			logError();
			return;
		}
		
		if(teamMessage.msgId == 0){
			logError();
			return;
		}
		
		if(teamMessage.teamId == 0){
			logError();
			return;
		}
		
		String key = "" + teamMessage.localId;
		String mapKey = Long.toString(teamMessage.teamId) + "_" + teamMessage.msgId;
		
		sentMessages.put(mapKey, teamMessage);
		// Stores null rather than removing the key, so a later getTeamMessage with this localId
		// creates a fresh instance from file.
		localMessages.put(key, null);
	}
	
	/**
	 * Reads from sentMessages, the map filled by moveToSent, and falls back to loading
	 * from file.
	 */
	public final TeamMessage getMessageByMsgId(long teamId,long msgId){
		if(this.currentUid == 0){
			logError();
			return null;
		}
		
		if(currentUid != ImSessionManager.getInstance().getUserId()){
			logError();
			return null;
		}
		
		if(teamId == 0){
			logError();
			return null;
		}
		if(msgId == 0){
			logError();
			return null;
		}
		
		String mapKey = Long.toString(teamId) + "_" + msgId;
		TeamMessage result = (TeamMessage)sentMessages.get(mapKey);
		
		if(result == null){
			result = new TeamMessage();						
			result.senderId = ImSessionManager.getInstance().getCachedName();
			result.teamId = teamId;
			result.msgId = msgId;
			result.readFromFile();
			sentMessages.put(mapKey, result);
		}
		return result;
	}
	
	/**
	 * Received messages (outgoing true) live in receivedMessages with the same "teamId_msgId" key as
	 * getOrCreateTeamMessage, so both methods see the same instance.
	 */
	public final TeamMessage getReceivedMessage(long teamId,long msgId){
		if(this.currentUid == 0){
			logError();
			return null;
		}
		
		if(currentUid != ImSessionManager.getInstance().getUserId()){
			logError();
			return null;
		}
		
		if(teamId == 0){
			logError();
			return null;
		}
		if(msgId == 0){
			logError();
			return null;
		}
		
		String mapKey = Long.toString(teamId) + "_" + msgId;
		TeamMessage result = (TeamMessage)receivedMessages.get(mapKey);
		
		if(result == null){
			
			result = new TeamMessage();	
			
			result.teamId = teamId;
			result.msgId = msgId;
			result.outgoing = true;
			result.readFromFile();
			receivedMessages.put(mapKey, result);
		}
		return result;
		
	}

}
