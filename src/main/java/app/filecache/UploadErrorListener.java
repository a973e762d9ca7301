package app.filecache;

import app.download.BaseAction;

/**
 * The upload of a FileMessageSendTask failed; the task fails with the same text.
 */
final class UploadErrorListener implements BaseAction.ActionErrorListener {
	private FileMessageSendTask task;
	
	UploadErrorListener(FileMessageSendTask task) {
		this.task = task;
	}
	
	@Override
	public void onError(String info) {
		// The failure text is passed through unchanged, and no retry happens here.
		task.finishWithError(info);
	}
}
