/*
 * Runs when FileMessageSendTask's upload finishes. It moves the local copy to the file id the
 * server returned, records that id on savedMessage, and lets the task continue to its send step
 * with retryNext. Any missing piece fails the task instead.
 */
package app.filecache;

import app.audio2.AudioCache;
import app.audio2.AudioFile;
import app.download.BaseAction;
import app.download2.FileUploader;
import app.image.ImageCache;
import app.image.ImageFile;

final class FileUploadDoneListener implements BaseAction.ActionDoneEndListener {
	private FileMessageSendTask task;
	private final FileUploader uploader;
	
	FileUploadDoneListener(FileMessageSendTask task, FileUploader uploader) {
		this.task = task;
		this.uploader = uploader;
	}

	@Override
	public void onActionDoneEnd() {
		switch(task.message.type) {
		case Custom:
		case Normal:
			if(task.savedMessage == null) {
				task.failWithSdkError();
				return;
			}
			// The long-text entry created in step 1 must still be found and exist on disk, or the
			// task fails.
			LocalFileCacheEntry entry = FileCacheManager.getInstance().get(task.savedMessage.getFileId());
			if(entry == null) {
				task.failWithSdkError();
				return;
			}
			if(entry.isLocalFileExist() == false) {
				task.failWithSdkError();
				return;
			}
			entry.readFromFile();
			// The cache is renamed first, then the entry takes the new id and is saved under it.
			FileCacheManager.getInstance().rename(entry.fileId, uploader.fileId);
			entry.fileId = uploader.fileId;
			entry.saveFile();
			break;
		case Audio:
			// Photo and audio messages are sent as themselves, so savedMessage becomes the
			// original message.
			task.savedMessage = task.message;
			AudioFile audio = AudioCache.getInstance().getAudioFile(task.message.getFileId());
			audio.removeFile();
			AudioCache.getInstance().renameFile(audio.fileName, uploader.fileId);
			audio.fileName = uploader.fileId;
			audio.saveFile();
			break;
		case Photo:
			task.savedMessage = task.message;
			ImageFile image = ImageCache.getInstance().getImageFile(task.message.getFileId());
			image.removeFile();
			ImageCache.getInstance().renameImage(image.name, uploader.fileId);
			image.name = uploader.fileId;
			image.saveFile();
			break;
		default:
			task.failWithSdkError();
			return;
		}
		
		if(task.savedMessage == null) {
			task.failWithSdkError();
			return;
		}
		task.savedMessage.setFileId(uploader.fileId);
		task.retryNext();
	}
}
