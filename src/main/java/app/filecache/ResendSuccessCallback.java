package app.filecache;

import app.download.BaseAction;

/**
 * The send step of a FileMessageSender ended well; the sender moves past its last step and finishes.
 */
final class ResendSuccessCallback implements BaseAction.ActionDoneEndListener {
	private FileMessageSender sender;
	
	ResendSuccessCallback(FileMessageSender sender) {
		this.sender = sender;
	}
	
	@Override
	public void onActionDoneEnd() {
		// The callback passes no result; the sender moves on using only its own state.
		sender.retryNext();
	}
}
