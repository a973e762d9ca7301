/*
 * Receives team message pushes and applies them to local state. Each push that arrives while
 * logged in is parsed by a MessageLoadTask, checked by GroupCheckCallback and dispatched by type
 * in handleGroupMessage. Each type's handler acks the message, stores it and updates team
 * membership, history or recent groups before posting notifications. Text, photo and audio files
 * are fetched with a FileDownloader whose listeners finish the work. The audio path and the
 * current user's own join leave the ack to their callbacks, which share the static sendAck and
 * updateRecentGroup helpers.
 */
package app.im.message;

import app.storage.NotificationCenter;
import am.core.base.service.socket.PushHandler;
import app.download2.FileDownloader;
import app.group.task.GroupInviteTask;
import app.filecache.MessageLoadTask;
import sdkcore.im.protocol.CommandId;
import am.b.a.team.TeamGetInfo;
import app.im.bridge.ImSessionManager;
import app.im.bridge.RecordSendHandler;
import im.team.history.HistoryManager;
import im.team.history.TeamChatHistory;
import im.team.history.TeamCustomHistory;
import im.team.info.GroupInfoCache;
import im.team.info.TeamInfo;
import im.team.recent.RecentGroups;
import am.b.d.team.TeamMessage;
import app.emoji.panel.EmoticonText;
import app.audio2.AudioCache;
import app.audio2.AudioFile;
import app.image.ImageCache;
import app.image.ImageFile;
import imsdk.data.IMMyself;

import org.json.JSONObject;

public final class TeamMsgPushHandler extends PushHandler {
	/**
	 * Sends an ack only when the message is non-null and both msgId and getSenderUid() are
	 * non-zero; otherwise it logs and returns.
	 */
	static void sendAck(TeamMessage message) {
		if (message == null) {
			EmoticonText.logError();
			return;
		}

		if (message.msgId == 0) {
			EmoticonText.logError();
			return;
		}

		if (message.getSenderUid() == 0) {
			EmoticonText.logError();
			return;
		}

		SendAckCmd ack = new SendAckCmd();
		ack.msgId = message.msgId;
		ack.teamId = message.teamId;
		ack.send();
	}

	/**
	 * Shared by every handler instance and counted before the login check, so pushes received
	 * while logged out also count toward the heartbeat.
	 */
	private static int heartbeatCount = 0;

	@Override
	public final void onMessage(JSONObject data) {
		// every fifth team message push also posts a heartbeat
		heartbeatCount = heartbeatCount + 1;
		// For example, the 5th and 10th pushes post it, while the 6th through 9th do not.
		if ((heartbeatCount % 5) == 0) {
			NotificationCenter.getInstance().postNotificationName("heartbeat");
		}

		if (ImSessionManager.getInstance().getLoginStatus() == IMMyself.LoginStatus.Logined) {
			// The done listener is given the task so it can read the parsed message from it once
			// loading ends.
			MessageLoadTask task = new MessageLoadTask();
			task.failedListener = new MessageLoadFailListener(this);
			task.doneEndListener = new GroupCheckCallback(this, task);
			task.json = data;
			task.begin();
		}
	}

	public TeamMsgPushHandler() {
		commandId = CommandId.IM_PUSH_CMD_IM_TEAM_MSG.getValue();
	}

	void handleGroupMessage(TeamMessage message) {
		// a message that came from the current user is only acknowledged
		if (ImSessionManager.getInstance().getUserId() == message.getSenderUid()) {
			EmoticonText.logError();
			sendAck(message);
			return;
		}

		switch (message.type) {
		case Audio:
			handleTeamAudio(message);

			break;
		case CustomFileText:
		case NormalFileText:
			handleTeamText(message);

			break;
		case Normal:
			handleUnitText(message);

			break;
		case Custom:
			handleCustom(message);

			break;
		case IMSDKGroupUserRemoved:
			handleRemovedMember(message);

			break;
		case IMSDKGroupNewUser:
			handleGroupNewUser(message);

			break;
		case IMSDKGroupInfoUpdate:
			handleGroupInfoUpdate(message);

			break;
		case IMSDKGroupDeleted:
			handleGroupDeleted(message);

			break;
		case IMSDKGroupQuit:
			handleGroupQuit(message);

			break;
		case Photo:
			handleTeamPhoto(message);

			break;
		// Other types reach no handler and get no ack.
		default:
			break;
		}
	}

	private void handleGroupQuit(TeamMessage message) {
		// A message already stored locally is only acked again, so a repeated push leaves
		// membership unchanged. Each handler below makes the same test.
		if (message.isLocalFileExist()) {
			sendAck(message);
			return;
		}

		sendAck(message);

		message.saveFile();

		TeamInfo group = GroupInfoCache.getInstance().getTeamInfo(message.teamId);

		// The sender is the member who quit. handleRemovedMember instead removes getUid(), the
		// member the message names.
		group.removeId(message.getSenderUid());

		group.saveFile();

		NotificationCenter.getInstance().postNotification("GroupMemberUpdated", message);
	}

	private void handleGroupDeleted(TeamMessage message) {
		if (message.isLocalFileExist()) {
			sendAck(message);
			return;
		}

		sendAck(message);

		message.saveFile();

		ImSessionManager.getInstance().removeTeam(message.teamId);

		NotificationCenter.getInstance().postNotification("GroupDeletedByUser", message);
	}

	private void handleGroupInfoUpdate(TeamMessage message) {
		if (message.isLocalFileExist()) {
			sendAck(message);
			return;
		}

		sendAck(message);

		message.saveFile();

		// The team info is requested again, and the response goes to ContactRefreshListener along
		// with this message.
		final TeamGetInfo request = new TeamGetInfo();
		request.jsonRecvCallback = new ContactRefreshListener(this, message);
		request.addTeamId(message.teamId);
		request.send();
	}

	private void handleGroupNewUser(TeamMessage message) {
		if (message.isLocalFileExist()) {
			sendAck(message);
			return;
		}

		// When the new member is the current user, the team may not be cached yet. GroupInviteTask
		// therefore loads it first, and NewUserCallback does the ack, save and notification.
		if (message.getUid() == ImSessionManager.getInstance().getUserId()) {
			GroupInviteTask task = new GroupInviteTask();
			task.doneEndListener = new NewUserCallback(this, message);
			task.groupIdText = message.getConversationId();
			task.begin();
		} else {
			sendAck(message);

			message.saveFile();

			TeamInfo group = GroupInfoCache.getInstance().getTeamInfo(message.teamId);

			// Adds getUid(), the joining member, to the cached team and persists it.
			group.addId(message.getUid());

			group.saveFile();

			NotificationCenter.getInstance().postNotification("GroupMemberUpdated", message);
		}
	}

	private void handleRemovedMember(TeamMessage message) {
		if (message.isLocalFileExist()) {
			sendAck(message);
			return;
		}

		sendAck(message);

		message.saveFile();

		TeamInfo group = GroupInfoCache.getInstance().getTeamInfo(message.teamId);

		group.removeId(message.getUid());

		group.saveFile();

		NotificationCenter.getInstance().postNotification("GroupMemberUpdated", message);
	}

	private void handleTeamPhoto(TeamMessage message) {
		// A photo push with null or empty content is logged and dropped without an ack.
		if ((message.rawContent == null) || (message.rawContent.length() == 0)) {
			EmoticonText.logError();
			return;
		}

		if (message.isLocalFileExist()) {
			sendAck(message);
			return;
		}

		ImageFile bitmap = ImageCache.getInstance().getImageFile(message.getFileId());

		// An image that is already cached needs no download, so the message is acked, stored,
		// added to recents and announced at once.
		if (bitmap.isLocalFileExist()) {
			sendAck(message);

			message.saveFile();

			updateRecentGroup(message);

			NotificationCenter.getInstance().postNotification("IMReceiveBitmapMessageFromGroup", message);
		} else {
			sendAck(message);

			message.saveFile();

			updateRecentGroup(message);

			// errorCount 1 marks the image as pending. BitmapDoneCallback sets it back to 0 when
			// the bytes arrive, and each change is announced under the message key.
			message.errorCount = 1;

			NotificationCenter.getInstance().postNotificationName(message.getKey());

			FileDownloader downloader = new FileDownloader();
			downloader.fileId = message.getFileId();

			// The message is announced before the download starts, so listeners first see it
			// without image data. Progress and completion then follow through the callbacks.
			NotificationCenter.getInstance().postNotification("IMReceiveBitmapMessageFromGroup", message);
			downloader.progressListener = new BitmapProgressCallback(this, message);
			downloader.doneEndListener = new BitmapDoneCallback(this, bitmap, message, downloader);
			downloader.errorListener = new TextSendFailListener(this, message);
			downloader.begin();
		}
	}

	private void handleTeamAudio(TeamMessage message) {
		if ((message.rawContent == null) || (message.rawContent.length() == 0)) {
			EmoticonText.logError();
			return;
		}

		if (message.isLocalFileExist()) {
			sendAck(message);
			return;
		}

		AudioFile audio = AudioCache.getInstance().getAudioFile(message.getFileId());

		if (audio.isLocalFileExist()) {
			sendAck(message);

			message.saveFile();

			updateRecentGroup(message);

			NotificationCenter.getInstance().postNotification("IMReceiveTeamAudio", message);
		} else {
			// Unlike the photo path, nothing is acked or saved yet; TeamAudioCallback does both
			// after the download.
			FileDownloader downloader = new FileDownloader();
			downloader.fileId = message.getFileId();
			downloader.doneListener = new TeamAudioCallback(this, message, audio, downloader);
			downloader.begin();
		}
	}

	private void handleTeamText(TeamMessage message) {
		// An invalid file id is logged and dropped without an ack.
		if (!RecordSendHandler.checkFileId(message.getFileId())) {
			EmoticonText.logError();
			return;
		}

		if (message.isLocalFileExist()) {
			sendAck(message);
		} else {
			// The file is downloaded first. GroupTextReceiveListener handles completion, and
			// MessageErrorListener handles a failed download.
			FileDownloader downloader = new FileDownloader();
			downloader.fileId = message.getFileId();
			downloader.doneEndListener = new GroupTextReceiveListener(this, message, downloader);
			downloader.errorListener = new MessageErrorListener(this, message);
			downloader.begin();
		}
	}

	private void handleUnitText(TeamMessage message) {
		if (message.isLocalFileExist()) {
			sendAck(message);
		} else if (message.saveFile()) {
			sendAck(message);

			TeamChatHistory history = HistoryManager.getInstance().getChatHistory(message.teamId);
			// The id is recorded and the unread count rises by one (for example, 3 becomes 4)
			// before the history is saved and its own key announced.
			history.addReceivedId(message.msgId);
			history.unreadCount++;
			history.saveFile();

			NotificationCenter.getInstance().postNotification(history.getNotificationKey(), message);

			RecentGroups.getInstance().addGroupToFront(message.getConversationId());
			RecentGroups.getInstance().saveFile();

			NotificationCenter.getInstance().postNotificationName("IMMyRecentGroupsDataChanged");
			NotificationCenter.getInstance().postNotification("IMReceiveTextFromGroup", message);
		} else {
			EmoticonText.logError();
		}
	}

	private void handleCustom(TeamMessage message) {
		if (message.isLocalFileExist()) {
			sendAck(message);
			return;
		}

		sendAck(message);

		message.saveFile();

		// Custom messages are recorded in the team's custom history, and unlike text messages they
		// raise no unread count.
		TeamCustomHistory history = HistoryManager.getInstance().getCustomHistory(message.teamId);
		history.addReceivedId(message.msgId);
		history.saveFile();

		NotificationCenter.getInstance().postNotification("IMReceiveCustomMessageFromGroup", message);
	}

	/**
	 * Records the message in the team history and moves the team to the front of recent groups;
	 * this only happens for received messages (outgoing true) with a non-zero msgId.
	 */
	static void updateRecentGroup(TeamMessage message) {
		// This check comes first: an invalid sender is logged and nothing is recorded, whatever
		// outgoing holds.
		if (!RecordSendHandler.checkUserId(message.senderId)) {
			EmoticonText.logError();
			return;
		}

		if (!message.outgoing) {
			EmoticonText.logError();
		} else if (message.msgId == 0) {
			EmoticonText.logError();
		} else {
			final TeamChatHistory history = HistoryManager.getInstance().getChatHistory(message.teamId);
			history.addReceivedId(message.msgId);
			history.unreadCount++;
			history.saveFile();

			NotificationCenter.getInstance().postNotification(history.getNotificationKey(), message);

			// The recent-group entry is keyed by the team id in lower-case hex; for example, team
			// 255 gives "ff".
			RecentGroups.getInstance().addGroupToFront(Long.toHexString(message.teamId));
			RecentGroups.getInstance().saveFile();

			NotificationCenter.getInstance().postNotificationName("recentGroupsChanged");
		}
	}
}
