/*
 * Represents one team chat message: it is filled from a server JSON record or by field assignment,
 * derives its storage location from the session user id, team id and message ids, and lazily wraps
 * itself in an IMGroupChatMessage from the SDK. The nested MessageType maps the integer msgtype
 * codes to enum constants through a SparseArray built once when the enum loads. While an SDK
 * message is being created, the static current field points at the message that asked for it.
 */
package am.b.d.team;

import static app.emoji.panel.EmoticonText.logError;

import app.storage.CodecUtils;
import app.im.bridge.ImSessionManager;
import app.im.bridge.RecordSendHandler;
import app.message.base.BaseMessage;
import app.user.UserInfoManager;

import android.util.SparseArray;

import imsdk.data.recentgroups.IMGroupChatMessage;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamMessage extends BaseMessage{
	
	/**
	 * Cached SDK wrapper created on the first getChatMessage call; later calls return the same
	 * object.
	 */
	private IMGroupChatMessage groupChatMessage;
	
	public long teamId;
	/**
	 * Becomes null when fromValue is given a code that has no constant.
	 */
	public MessageType type = MessageType.Normal;
	public int errorCount = 0;
	
	public TeamMessage(){
		super();
		addIgnoreField("mStatus");
		addIgnoreField("mState");
		addIgnoreField("mTeamChatMessage");
		addIgnoreField("mExtraData");
	}
	
	/**
	 * Builds a message from a server JSON record and marks it received (outgoing true). A zero
	 * team id, zero sender uid or rejected sender name stops the fill early, leaving the remaining
	 * fields at their defaults.
	 */
	public TeamMessage(JSONObject messageJson){
		this();
		
		try {			
			
			outgoing = true;
			sendTime = messageJson.getLong("sendtime");
			rawContent = messageJson.getString("msgcontent");
			msgId = messageJson.getLong("msgid");
			
			// An unknown msgtype code logs and yields null here, but parsing continues; a missing
			// key throws and skips every later field.
			type = MessageType.fromValue(messageJson.getInt("msgtype"));
			teamId = messageJson.getLong("toteamid");			
			if(teamId == 0){
				logError();
				return;
			}
			
			long uid = messageJson.getLong("fromuid");
			if(uid == 0){
				logError();
				return;
			}
			
			// The sender is kept as a name, not a uid; getSenderUid maps it back.
			senderId = UserInfoManager.getInstance().getNameById(uid);
			if(RecordSendHandler.checkUserId(senderId) == false){
				logError();
				return;
			}
			
			errorCount = 0;
			
		} catch (JSONException e) {
			e.printStackTrace();
			logError();
		}
	}

	/**
	 * Converts the stored sender name back to a uid through UserInfoManager, and returns 0 when
	 * the name fails the user-id check.
	 */
	@Override
	public final long getSenderUid() {
		
		long result=0;
		
		if(RecordSendHandler.checkUserId(senderId) == false){
			logError();
			return result;
		}
		
		result = UserInfoManager.getInstance().getIdByName(senderId);
		
		return result;
	}
	
	/**
	 * Fills directory names for three levels plus the file names and returns true; it returns
	 * false before the file names are set when the team id is zero, an id needed for the file name
	 * is zero, no user is signed in, the type is Unit or the hex team name fails the group-id
	 * check.
	 */
	@Override
	public final boolean generateLocalFullPath() {
		
		boolean result = false;
		if(teamId == 0){
			return result;
		}
		// A received message (outgoing true) needs its server msgId; a sent one may still have
		// only a localId.
		if(outgoing){
			if(msgId == 0){
				logError();
				return result;
			}
		}
		else{
			if(msgId == 0 && localId == 0){
				logError();
				return result;
			}
		}
		
		if(ImSessionManager.getInstance().getUserId() == 0){
			logError();
			return result;
		}
		if(type == MessageType.Unit){
			logError();
			return result;
		}
		
		setDirectory("ITM", 0);
		setDecryptedDirectory("IMTeamMsg", 0);
		// The encoded path uses hex ids and the decrypted path decimal ones, e.g. user 255 gives
		// "ff" and "255".
		setDirectory(Long.toHexString(ImSessionManager.getInstance().getUserId()), 1);
		setDecryptedDirectory("" + ImSessionManager.getInstance().getUserId(), 1);
		
		String teamName = Long.toHexString(teamId);
		
		if(RecordSendHandler.checkGroupId(teamName) == false){
			logError();
			return result;
		}
		
		// Level 2 differs: the encoded name is the MD5 hex of the hex team id and the decrypted
		// name is that hex id itself, so team 26 gives the MD5 of "1a" and "1a".
		setDirectory(CodecUtils.md5HexOfString(teamName),2);
		setDecryptedDirectory(teamName, 2);
		
		if(outgoing){
			if(msgId == 0){
				logError();
				return result;
			}
			// Received files get the R_ prefix, e.g. msgId 255 gives "R_ff" and "R_255".
			mLocalFileName = "R_" + Long.toHexString(msgId);
			mDecryptedLocalFileName = "R_" + msgId;
		}
		else{
			// Once the server id is known a sent message is named S_ plus that id; before that the
			// bare localId names the file, so the file name changes after acknowledgment.
			if(msgId != 0){
				mLocalFileName = "S_" + Long.toHexString(msgId);
				mDecryptedLocalFileName = "S_" + msgId;
			}
			else{
				mLocalFileName = Long.toHexString(localId);
				mDecryptedLocalFileName = "" + localId;
			}	
		}
		result = true;
		return result;
		
	}
	/**
	 * Keyed by team and local id only, e.g. team 7 with localId 3 gives "7_team_3".
	 */
	@Override
	public final String getKey() {
		String key = Long.toString(teamId) + "_team_" + Long.toString(localId);
		return key;
	}
	
	/**
	 * Non-null only while the IMGroupChatMessage constructor runs inside getChatMessage, and
	 * cleared right after.
	 */
	public static TeamMessage current = null;
	public IMGroupChatMessage getChatMessage(){
		
		// A cached wrapper is still returned when the type is no longer Normal; that case only
		// logs.
		if(groupChatMessage != null){
			if(type != MessageType.Normal){
				logError();
			}
			return groupChatMessage;
		}
		
		// Only Normal messages get a new wrapper; every other type returns null.
		if(type != MessageType.Normal){
			logError();
			return null;
		}
		// exposes this message while the SDK message object is being constructed
		current = this;
		groupChatMessage = new IMGroupChatMessage();
		current = null;
		return groupChatMessage;
	}
	
	public static enum MessageType
	   {
	       Normal(0),

	       Unit(1),

	       Audio(2),
	       
	       Photo(3),
	       
	       NormalFileText(4),

	       /// <summary>
	       /// 系统消息
	       /// </summary>
	       System(9),

	       /// <summary>
	       /// 视频消息
	       /// </summary>
	       Video(20),


	       /// <summary>
	       /// 群信息更新
	       /// </summary>
	       IMSDKGroupInfoUpdate(10),

	       /// <summary>
	       /// 新的群成员加入
	       /// </summary>
	       IMSDKGroupNewUser(11),

	       /// <summary>
	       /// 群成员离开或被剔除
	       /// </summary>
	       IMSDKGroupUserRemoved(12),

	       /// <summary>
	       /// 房间被删除
	       /// </summary>
	       IMSDKGroupDeleted(13),

	       /// <summary>
	       /// 你已不在讨论组
	       /// </summary>
	       IMSDKGroupQuit(14),
	       
	       Custom(100),
	       CustomFileText(104),
	       ;

	       /**
	        * Filled in the static block from every constant, so fromValue needs no scan of
	        * values().
	        */
	       private static final SparseArray<MessageType> valueLookup = new SparseArray<MessageType>();

	       static {
	           for (final MessageType messageType : MessageType.values())
	               valueLookup.put(messageType.getValue(), messageType);
	       }

	       private final int value;

	       MessageType( int value ){
	           this.value = value;
	       }

	       public static MessageType fromValue( int value ){
	           final MessageType messageType = MessageType.valueLookup.get( value );
	           if( messageType == null ){
	        	   logError();
	           }
	           return messageType;
	       }

	       public final int getValue(){
	           return value;
	       }
	   }
}
