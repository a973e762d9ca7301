/*
 * Keeps one in-memory list of chat histories and one of custom histories, one entry per peer key,
 * and hands out the cached object or creates one and loads it from its file on first request.
 * Lookups are linear scans over the list; resetInstance swaps in an empty manager, dropping both
 * caches.
 */
package am.b.d.usermsg;

import static app.emoji.panel.EmoticonText.logError;

import app.im.bridge.ImSessionManager;

import java.util.ArrayList;
import java.util.Iterator;

public final class MessageHistoryManager {

	private ArrayList<UserChatMessageHistory> chatHistories = new ArrayList<UserChatMessageHistory>();
	private ArrayList<UserCustomMessageHistory> customHistories = new ArrayList<UserCustomMessageHistory>();
	
	private static volatile MessageHistoryManager instance = null;
	
	public static MessageHistoryManager getInstance() {
		if (instance == null) {
			synchronized (MessageHistoryManager.class) {
				if (instance == null) {
					instance = new MessageHistoryManager();
				}
			}
		}
		return instance;
	}

	public static void resetInstance() {
		synchronized (MessageHistoryManager.class) {
			instance = new MessageHistoryManager();
		}
	}

	
	private MessageHistoryManager(){
		
	}
	
	/**
	 * Each cached history visited before the match must belong to the current session user; a
	 * mismatch returns null instead of a history, since histories capture their owner uid when
	 * created.
	 */
	public final UserChatMessageHistory getChatHistory(String peerKey){
		
		Iterator<UserChatMessageHistory> iter = chatHistories.iterator();

		while(iter.hasNext()) {
			
			UserChatMessageHistory chatHistory = iter.next();
			
			if(chatHistory.ownerUid != ImSessionManager.getInstance().getUserId()){
				logError();
				return null;
			}
			
			if(chatHistory.peerKey.equals(peerKey)){
				
				return chatHistory;
			}
		}
		
		// On a miss, including an empty list, the new history is read from file before being
		// cached, so later calls for the same peer skip the file.
		UserChatMessageHistory newHistory = new UserChatMessageHistory();
		newHistory.peerKey = peerKey;
		newHistory.readFromFile();
		this.chatHistories.add(newHistory);
		return newHistory;
	}
	
	public final UserCustomMessageHistory getCustomHistory(String peerKey){
	
		Iterator<UserCustomMessageHistory> iter = customHistories.iterator();
	
		while(iter.hasNext()) {
			
			UserCustomMessageHistory customHistory = iter.next();
			if(customHistory.ownerUid != ImSessionManager.getInstance().getUserId()){
				logError();
				return null;
			}
			
			if(customHistory.peerKey.equals(peerKey)){
				
				return customHistory;
			}
		}
		
		UserCustomMessageHistory newHistory = new UserCustomMessageHistory();
		newHistory.peerKey = peerKey;
		newHistory.readFromFile();
		this.customHistories.add(newHistory);
		return newHistory;
	}
}
