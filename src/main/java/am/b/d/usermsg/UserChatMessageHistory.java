/*
 * Chat history file for one owner and peer: level 1 is the owner uid, level 2 the MD5 of the peer
 * key, with its own fixed file name.
 */
package am.b.d.usermsg;

import static app.emoji.panel.EmoticonText.logError;

import app.storage.CodecUtils;

public final class UserChatMessageHistory extends UserMessageHistory {
	
	// received messages not read yet
	public long unreadCount;
	
	public UserChatMessageHistory(){
		super();
	}
	@Override
	public final boolean generateLocalFullPath() {
		
		// No signed-in owner fails quietly, while an empty peer key also logs.
		if(ownerUid == 0){
			return false;
		}
		if(peerKey.length() == 0){
			logError();
			return false;
		}
		setDirectory(Long.toHexString(ownerUid),1);
		setDecryptedDirectory("" + ownerUid, 1);
		setDirectory(CodecUtils.md5HexOfString(peerKey), 2);
		setDecryptedDirectory(peerKey, 2);
		mLocalFileName = "IUCMH";
		mDecryptedLocalFileName = "IMUserChatMsgHistory";
		return true;
	}
}
