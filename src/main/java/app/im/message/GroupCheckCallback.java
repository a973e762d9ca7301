/*
 * Gates each parsed team push before it reaches TeamMsgPushHandler.handleGroupMessage. It rejects
 * messages with a zero team id, message id or send time, or an invalid sender. It then forwards
 * only pushes for teams that are in the session's id list, that include the current user and that
 * are of group type. A push adding the current user skips those team checks.
 */
package app.im.message;

import app.download.BaseAction;
import app.filecache.MessageLoadTask;
import app.im.bridge.ImSessionManager;
import app.im.bridge.RecordSendHandler;
import im.team.info.GroupInfoCache;
import im.team.info.TeamInfo;
import am.b.d.team.TeamMessage;
import app.emoji.panel.EmoticonText;

final class GroupCheckCallback implements BaseAction.ActionDoneEndListener {
	private TeamMsgPushHandler host;
	private final MessageLoadTask task;

	@Override
	public final void onActionDoneEnd() {
		final TeamMessage msg = task.message;
		// A load that left no message is dropped without a log.
		if (msg == null) {
			return;
		}

		if (msg.teamId == 0) {
			EmoticonText.logError();
			return;
		}

		if (!RecordSendHandler.checkUserId(msg.senderId)) {
			EmoticonText.logError();
			return;
		}

		if (msg.msgId == 0) {
			EmoticonText.logError();
			return;
		}

		if (msg.sendTime == 0) {
			EmoticonText.logError();
			return;
		}

		// Fetched before the type test, but only the later branches use it.
		TeamInfo teamInfo = GroupInfoCache.getInstance().getTeamInfo(msg.teamId);

		if (msg.type == TeamMessage.MessageType.IMSDKGroupNewUser && msg.getUid() == ImSessionManager.getInstance().getUserId()) {
			// A push adding the current user comes before the team is in the list; the
			// handler loads the team.
			host.handleGroupMessage(msg);
		} else if (!ImSessionManager.getInstance().getFriendIds().contains(msg.teamId)) {
			EmoticonText.logError();
		} else if (!teamInfo.containsId(ImSessionManager.getInstance().getUserId())) {
			EmoticonText.logError();
		} else if (teamInfo.type != TeamInfo.TeamType.Group) {
			EmoticonText.logError();
		} else {
			host.handleGroupMessage(msg);
		}
	}

	GroupCheckCallback(TeamMsgPushHandler host, MessageLoadTask task) {
		this.host = host;
		this.task = task;
	}
}
