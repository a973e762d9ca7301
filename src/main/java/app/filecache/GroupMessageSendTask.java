/*
 * Sends one team message through SendTeamMsgCmd in a single step, after start has validated it.
 * The reply arrives through GroupSendCallback, which stores the server id and time and finishes
 * the task, while errors go to GroupSendErrorCallback. FileMessageSendTask uses this task as its
 * second step.
 */
package app.filecache;

import app.download.BaseAction;
import app.im.bridge.ImSessionManager;
import app.im.bridge.RecordSendHandler;
import app.im.message.SendTeamMsgCmd;
import am.b.d.team.TeamMessage;

public final class GroupMessageSendTask extends BaseAction {
	public TeamMessage message;
	
	public GroupMessageSendTask() {
		maxRetryCount = 1;
	}

	@Override
	public final void runStep(int step) {
		switch (step) {
		case 1: // send message
			if(message.teamId == 0) {
				failWithSdkError();
				break;
			}
			SendTeamMsgCmd cmd = new SendTeamMsgCmd();
			cmd.teamId = message.teamId;
			cmd.content = message.rawContent;
			cmd.msgType = message.type;

			// Group system events and Custom messages are sent without a push notification; every
			// other type sets notifyApns.
			if ((message.type == TeamMessage.MessageType.IMSDKGroupInfoUpdate) ||
					(message.type == TeamMessage.MessageType.IMSDKGroupNewUser) ||
					(message.type == TeamMessage.MessageType.IMSDKGroupUserRemoved) ||
					(message.type == TeamMessage.MessageType.IMSDKGroupDeleted) ||
					(message.type == TeamMessage.MessageType.IMSDKGroupQuit) ||
					(message.type == TeamMessage.MessageType.IMSDKGroupDeleted) ||
					(message.type == TeamMessage.MessageType.Custom) ) {
			  cmd.notifyApns = false;
			} else {
			  cmd.notifyApns = true;
			}
			
			
			cmd.resultCallback = new GroupSendErrorCallback(this);
			cmd.jsonRecvCallback = new GroupSendCallback(this);
			cmd.send();
			break;
		}
	}

	@Override
	public final void start() {
		if(message == null) {
			failWithSdkError();
		} else if(message.type == null) {
			failWithSdkError();
		} else if (RecordSendHandler.checkTeamId(message.teamId) == false) {
			failWithSdkError();
		} else if (RecordSendHandler.checkUserId(message.senderId) == false) {
			failWithSdkError();
		} else if(message.senderId.equals(ImSessionManager.getInstance().getCachedName()) == false) {
			failWithSdkError();
		} else {
			if(message.rawContent == null) {
				message.rawContent = "";
			}
			// Content over 400 characters is rejected here, which is why FileMessageSendTask
			// uploads longer text as a file first.
			if(message.rawContent.length() > 400) {
				failWithSdkError();
			} else if(message.localId == 0) {
				failWithSdkError();
			}
		}
	}
}
