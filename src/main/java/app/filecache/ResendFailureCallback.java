package app.filecache;

import app.download.BaseAction;

/**
 * The send step of a FileMessageSender failed; the sender fails with the same text.
 */
final class ResendFailureCallback implements BaseAction.ActionFailedListener {
	private FileMessageSender sender;
	
	ResendFailureCallback(FileMessageSender sender) {
		this.sender = sender;
	}
	
	@Override
	public void onActionFailed(String info) {
		// The step's failure text is passed on unchanged.
		sender.finishWithError(info);
	}
}
