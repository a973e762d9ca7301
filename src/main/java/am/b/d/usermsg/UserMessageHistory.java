/*
 * Holds the ordered message keys for one conversation with a peer, newest first, and resolves each
 * key to a message through UserMessageManager. A sent message is added under its local id and
 * swapped in place for its server id once acknowledged, so its position survives; received ones
 * are prepended with their server id. The owner uid is taken from the session at construction, and
 * subclasses build their paths from it and the peer key.
 */
package am.b.d.usermsg;

import static app.emoji.panel.EmoticonText.logError;

import app.storage.JsonFileModel;
import app.im.bridge.ImSessionManager;
import app.message.user.UserMessage;
import app.message.user.UserMessageManager;

import java.util.ArrayList;

public class UserMessageHistory extends JsonFileModel{
	public long timestamp;
	
	public String peerKey = "";
	
	// entries are "R_" + msgId (received), "S_" + msgId (sent) or a bare local id
	public ArrayList<String> items = new ArrayList<String>();
	
	/**
	 * Zero when no user was signed in at construction, which makes the subclasses refuse to build
	 * a path.
	 */
	public long ownerUid;

	public UserMessageHistory(){
		super();
		mLevel = 2;
		ownerUid = ImSessionManager.getInstance().getUserId();
		addDirectory("IUM");
		addDecryptedDirectory("IMUserMsg");
	}

	private void replaceWithSent(long localId, long msgId){
		for(int i = items.size() - 1; i >= 0; i--){
			String key = items.get(i);
			if(!key.startsWith("R_") && !key.startsWith("S_") && Long.parseLong(key) == localId){
				items.remove(i);
				items.add(i, "S_" + msgId);
				return;
			}
		}
		items.add(0, "S_" + msgId);
	}
	
	/**
	 * A received message (outgoing true) is found under "R_", matching TeamMessage's file
	 * naming.
	 */
	private int indexOf(UserMessage message){
		if(message.outgoing){
			return items.indexOf("R_" + message.msgId);
		}
		if(message.msgId != 0){
			return items.indexOf("S_" + message.msgId);
		}
		return items.indexOf("" + message.localId);
	}
	
	/**
	 * The key's prefix picks the lookup: "S_42" calls getSentMessage with 42 and a bare "17" calls
	 * getMessageByPeer with 17; a key that is not a number after its prefix throws
	 * NumberFormatException.
	 */
	public final UserMessage getMessage(int index){
		if(index >= items.size()){
			logError();
			return null;
		}
		
		String key = items.get(index);
		if(key.startsWith("R_")){
			long msgId = Long.parseLong(key.substring(2));
			if(msgId == 0){
				logError();
				return null;
			}
			return UserMessageManager.getInstance().getReceivedMessage(peerKey, msgId);
		}
		
		if(key.startsWith("S_")){
			long msgId = Long.parseLong(key.substring(2));
			if(msgId == 0){
				logError();
				return null;
			}
			return UserMessageManager.getInstance().getSentMessage(peerKey, msgId);
		}
		
		long localId = Long.parseLong(key);
		if(localId == 0){
			logError();
			return null;
		}
		return UserMessageManager.getInstance().getMessageByPeer(peerKey, localId);
	}
	
	public final String getNotificationKey(){
		if(peerKey.length() == 0){
			logError();
			return "";
		}
		return "newMsgNotificationKey:" + peerKey;
	}
	
	public final void addReceived(long msgId){
		items.add(0, "R_" + msgId);
	}
	
	public final void onMessageSent(UserMessage message){
		if(message.localId == 0){
			logError();
			return;
		}
		if(message.msgId == 0){
			logError();
			return;
		}
		// replace the local id entry with the acknowledged message id
		for(int i = items.size() - 1; i >= 0; i--){
			String key = items.get(i);
			// Prefixes are tested first because parseLong would throw on an R_ or S_ key; e.g.
			// ["R_9","17"] with localId 17 and msgId 42 becomes ["R_9","S_42"].
			if(!key.startsWith("R_") && !key.startsWith("S_") && Long.parseLong(key) == message.localId){
				items.remove(i);
				items.add(i, "S_" + message.msgId);
				return;
			}
		}
		items.add(0, "S_" + message.msgId);
	}
	
	public final int getCount(){
		return items.size();
	}
	
	public final void addLocal(long localId){
		items.add(0, "" + localId);
	}

}
