package app.filecache;

import app.download.BaseAction;

/**
 * The team send step of a FileMessageSendTask failed; the task fails with the same text.
 */
final class FileSendErrorListener implements BaseAction.ActionErrorListener {
	private FileMessageSendTask task;
	
	FileSendErrorListener(FileMessageSendTask task) {
		this.task = task;
	}
	
	@Override
	public void onError(String info) {
		// The step's error text is passed on unchanged.
		task.finishWithError(info);
	}
}
