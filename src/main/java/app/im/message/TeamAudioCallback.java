/*
 * Completes a team audio download started by TeamMsgPushHandler.handleTeamAudio, which leaves the
 * ack to this callback.
 */
package app.im.message;

import app.storage.NotificationCenter;
import app.download.BaseAction;
import app.download2.FileDownloader;
import am.b.d.team.TeamMessage;
import app.emoji.panel.EmoticonText;
import app.audio2.AudioCache;
import app.audio2.AudioFile;

final class TeamAudioCallback implements BaseAction.ActionDoneListener {
	private TeamMsgPushHandler host;
	private final TeamMessage msg;
	private final AudioFile audioInfo;
	private final FileDownloader audioTask;

	@Override
	public final void onDone() {
		// If the message was stored in the meantime, it is only acked again, so the history is not
		// updated twice.
		if (msg.isLocalFileExist()) {
			TeamMsgPushHandler.sendAck(msg);
		} else {
			TeamMsgPushHandler.sendAck(msg);

			msg.saveFile();

			if (!audioInfo.fileName.equals(msg.getFileId())) {
				EmoticonText.logError();
			} else {
				// The cache rename uses the old name, so it must come before fileName is
				// reassigned. The file is then saved with the downloaded bytes under the
				// downloader's id.
				AudioCache.getInstance().renameFile(audioInfo.fileName, audioTask.fileId);

				audioInfo.fileName = audioTask.fileId;
				audioInfo.data = audioTask.fileData;
				audioInfo.saveFile();

				TeamMsgPushHandler.updateRecentGroup(msg);

				NotificationCenter.getInstance().postNotificationName("IMReceiveTeamAudioData");
			}
		}
	}

	TeamAudioCallback(TeamMsgPushHandler host,
			TeamMessage msg,
			AudioFile audioInfo,
			FileDownloader audioTask) {
		this.host = host;
		this.msg = msg;
		this.audioInfo = audioInfo;
		this.audioTask = audioTask;
	}
}
