/*
 * Finishes a group photo download. When the downloaded image belongs to the message, it stores the
 * bytes in the cached image file and clears the message's pending mark. It then tells listeners
 * about both the message key and the received bitmap.
 */
package app.im.message;

import app.storage.NotificationCenter;
import app.download.BaseAction;
import app.download2.FileDownloader;
import am.b.d.team.TeamMessage;
import app.emoji.panel.EmoticonText;
import app.image.ImageFile;

final class BitmapDoneCallback implements BaseAction.ActionDoneEndListener {
	private TeamMsgPushHandler host;
	private final ImageFile bitmapInfo;
	private final TeamMessage msg;
	private final FileDownloader task;

	@Override
	public final void onActionDoneEnd() {
		if (!bitmapInfo.name.equals(msg.getFileId())) {
			EmoticonText.logError();
		} else {
			bitmapInfo.data = task.fileData;

			bitmapInfo.saveFile();

			// Zero clears the pending mark of 1 that handleTeamPhoto set before it started the
			// download.
			msg.errorCount = 0;

			NotificationCenter.getInstance().postNotificationName(msg.getKey());
			NotificationCenter.getInstance().postNotification("IMReceiveBitmapFromGroup", msg);
		}
	}

	BitmapDoneCallback(TeamMsgPushHandler host, ImageFile bitmapInfo, TeamMessage msg, FileDownloader task) {
		this.bitmapInfo = bitmapInfo;
		this.msg = msg;
		this.task = task;
	}
}
