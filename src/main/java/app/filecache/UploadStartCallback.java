package app.filecache;

import app.download.BaseAction;

/**
 * The upload of a FileMessageSender failed; the sender fails with the same text.
 */
final class UploadStartCallback implements BaseAction.ActionErrorListener {
	private FileMessageSender sender;
	
	UploadStartCallback(FileMessageSender sender) {
		this.sender = sender;
	}
	
	@Override
	public void onError(String info) {
		// Called only on upload error; the text reaches the sender without change.
		sender.finishWithError(info);
	}
}
