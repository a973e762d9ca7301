package app.filecache;

import app.download.BaseAction;

/**
 * The team send step of a FileMessageSendTask ended well; the task moves past its last step and finishes.
 */
final class FileSendDoneListener implements BaseAction.ActionDoneEndListener {
	private FileMessageSendTask task;
	
	FileSendDoneListener(FileMessageSendTask task) {
		this.task = task;
	}
	
	@Override
	public void onActionDoneEnd() {
		// retryNext past the last step finishes the task.
		task.retryNext();
	}
}
