/*
 * Persists one system message as a JSON file under a fixed base directory, a per-recipient
 * directory and a file named after the system message id, filled from the server's record.
 */
package am.b.d.usermsg;

import static app.emoji.panel.EmoticonText.logError;

import app.storage.JsonFileModel;

import imsdk.data.IMSystemMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存系统消息的记录
 * */
public final class SystemMessageRecord extends JsonFileModel{
	public long toUid;
	public long systemMessageId;
	public IMSystemMessage message = new IMSystemMessage();
	
	public SystemMessageRecord(){
		addForceField("systemMessage");
		addDirectory("ISMR");
		addDecryptedDirectory("IMSystemMsgRecord");
		
	}
	
	public SystemMessageRecord(JSONObject recordJson){
		this();
		try{			 
			
			this.toUid = recordJson.getLong("touid");
			this.message.mServerSendTime = recordJson.getLong("sendtime");
			this.message.mContent = recordJson.getString("msgcontent");
			systemMessageId = recordJson.getLong("systemmsgid");
		}
		catch (JSONException e) {
			e.printStackTrace();
			logError();
			return ;
		}
		
	}


	@Override
	public final boolean generateLocalFullPath() {
		// For example, toUid 4096 gives directory "1000" and decrypted directory "4096".
		setDirectory(Long.toHexString(toUid),1);
		setDecryptedDirectory(""+toUid, 1);
		
		mLocalFileName = Long.toHexString(systemMessageId);
		mDecryptedLocalFileName = "" + systemMessageId;
		return true;
	}
}
