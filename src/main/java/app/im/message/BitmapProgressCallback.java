package app.im.message;

import app.storage.NotificationCenter;
import app.download.BaseAction;
import am.b.d.team.TeamMessage;

/**
 * Posts one progress notification per partial-download callback; the fraction dt is not forwarded.
 */
final class BitmapProgressCallback implements BaseAction.ActionProgressListener {
	private TeamMsgPushHandler group;
	private final TeamMessage msg;

	@Override
	public final void onActionPartiallyDone(double dt) {
		NotificationCenter.getInstance().postNotification("IMReceiveBitmapProgressFromGroup", msg);
	}

	BitmapProgressCallback(TeamMsgPushHandler group, TeamMessage msg) {
		this.msg = msg;
	}
}
