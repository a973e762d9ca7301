package app.im.message;

import app.storage.NotificationCenter;
import app.download.BaseAction;
import am.b.d.team.TeamMessage;

import org.json.JSONException;

/**
 * Posts one progress notification per partial-download callback, with the progress in the message.
 */
final class BitmapProgressCallback implements BaseAction.ActionProgressListener {
	private TeamMsgPushHandler host;
	private final TeamMessage msg;

	@Override
	public final void onActionPartiallyDone(double progress) {
		// Percent, kept as a fraction in the message's JSON content: 45.0 becomes 0.45.
		try {
			msg.getJsonContent().put("progress", progress / 100);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		NotificationCenter.getInstance().postNotification("IMReceiveBitmapProgressFromGroup", msg);
	}

	BitmapProgressCallback(TeamMsgPushHandler host, TeamMessage msg) {
		this.msg = msg;
	}
}
