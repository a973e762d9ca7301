/*
 * Runs after the group invite task when a push adds the current user. It acks and stores the
 * message. If the team is now cached, it adds the team id to the session's ids, which
 * GroupCheckCallback checks on later pushes, and announces the join.
 */
package app.im.message;

import app.storage.NotificationCenter;
import app.download.BaseAction;
import app.im.bridge.ImSessionManager;
import im.team.info.GroupInfoCache;
import am.b.d.team.TeamMessage;
import app.emoji.panel.EmoticonText;

final class NewUserCallback implements BaseAction.ActionDoneEndListener {
	private TeamMsgPushHandler host;
	private final TeamMessage msg;

	@Override
	public final void onActionDoneEnd() {
		TeamMsgPushHandler.sendAck(msg);

		msg.saveFile();

		if (GroupInfoCache.getInstance().getTeamInfo(msg.teamId) == null) {
			EmoticonText.logError();
		} else {
			ImSessionManager.getInstance().addFriend(msg.teamId);
			ImSessionManager.getInstance().saveFile();

			NotificationCenter.getInstance().postNotification("AddedToGroup", msg);
		}
	}

	NewUserCallback(TeamMsgPushHandler host, TeamMessage msg) {
		this.host = host;
		this.msg = msg;
	}
}
