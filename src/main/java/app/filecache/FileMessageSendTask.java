/*
 * Sends a team message that may need an upload first: photos, audio, and Custom or Normal text
 * longer than textLimit go through FileUploader in step 1, and step 2 hands the message to
 * GroupMessageSendTask. Long text is written to a LocalFileCacheEntry and replaced by
 * savedMessage, a CustomFileText or NormalFileText message whose content is the cache entry's
 * fileId. FileUploadDoneListener later points that message at the uploaded id. The message's
 * errorCount is set to 1 in begin, -1 in onFailed and 0 in onDone, each followed by saveFile.
 */
package app.filecache;

import app.audio2.AudioCache;
import app.audio2.AudioFile;
import app.download.BaseAction;
import app.download2.FileUploader;
import app.image.ImageCache;
import app.image.ImageFile;
import app.im.bridge.ImSessionManager;
import app.im.bridge.RecordSendHandler;
import am.b.d.team.TeamMessage;
import am.b.d.team.TeamMessageManager;
import app.storage.CodecUtils;
import app.storage.NotificationCenter;

import java.io.UnsupportedEncodingException;

public final class FileMessageSendTask extends BaseAction {
	/**
	 * Longest rawContent, in characters, that is sent as-is; it matches the 400 limit
	 * GroupMessageSendTask.start enforces, so a 401-character text goes through a file upload
	 * while a 400-character one is sent directly.
	 */
	private static int textLimit = 400;
	
	public TeamMessage message;
	private byte[] fileBytes;
	/**
	 * When non-null, this is the message sent in step 2; it is set here for long text and by
	 * FileUploadDoneListener for photo and audio.
	 */
	TeamMessage savedMessage;

	public FileMessageSendTask() {
		maxRetryCount = 2;
	}
	@Override
	public final void begin() {
		if(message == null) {
			failWithSdkError();
		} else {
			super.begin();
			message.errorCount = 1;
			message.saveFile();
		}
	}

	@Override
	public final void start() {
		if(message == null) {
			failWithSdkError();
		} else if(message.type == null) {
			failWithSdkError();
		} else if(message.type == TeamMessage.MessageType.Unit) {
			failWithSdkError();
		} else if(message.outgoing) {
			failWithSdkError();
		} else if (RecordSendHandler.checkTeamId(message.teamId) == false) {
			failWithSdkError();
		} else {
			// An empty string replaces null so the length checks in runStep and onDone cannot
			// throw on it.
			if(message.rawContent == null) {
				message.rawContent = "";
			}
			if(message.localId == 0) {
				failWithSdkError();
			}
		}
	}

	@Override
	public final void runStep(int step) {
		switch (step) {
		case 1: // read file
			switch(message.type) {
			case Photo:
				// Cached bytes are used when present; otherwise they are reloaded from disk, and
				// the file is written back if it is missing locally before its data becomes
				// fileBytes.
				ImageFile imageFile = ImageCache.getInstance().getImageFile(message.getFileId());
				if(imageFile.data == null || imageFile.data.length == 0) {
					if(imageFile.readFromFile() == false) {
						failWithSdkError();
						return;
					}
				}
				if(imageFile.isLocalFileExist() == false) {
					imageFile.saveFile();
				}
				fileBytes = imageFile.data;
				break;
			case Audio:
				AudioFile audioFile = AudioCache.getInstance().getAudioFile(message.getFileId());
				if(audioFile.data == null || audioFile.data.length == 0) {
					if(audioFile.readFromFile() == false) {
						failWithSdkError();
						return;
					}
				}
				if(audioFile.isLocalFileExist() == false) {
					audioFile.saveFile();
				}
				fileBytes = audioFile.data;
				break;
			case Custom:
				// text over the limit is stored as a file, uploaded and sent as a file text message
				if(message.rawContent.length() > textLimit) {
					LocalFileCacheEntry entry = FileCacheManager.getInstance().create(message.rawContent);
					entry.saveFile();
					try {
						fileBytes = CodecUtils.base64Encode(entry.sourcePath).getBytes("UTF8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						failWithSdkError();
						return;
					}
					// The replacement keeps the original team and localId but is sent under the
					// cached session name, which GroupMessageSendTask.start requires the sender to
					// match.
					savedMessage = new TeamMessage();
					savedMessage.senderId = ImSessionManager.getInstance().getCachedName();
					savedMessage.teamId = message.teamId;
					savedMessage.localId = message.localId;
					savedMessage.type = TeamMessage.MessageType.CustomFileText;
					savedMessage.rawContent = entry.fileId;
				} else {
					// Short text needs no upload, so savedMessage stays null and the original
					// message is the one handed over in step 2.
					retryNext();
					return;
				}
				break;
			case Normal:
				if(message.rawContent.length() > textLimit) {
					LocalFileCacheEntry entry = FileCacheManager.getInstance().create(message.rawContent);
					entry.saveFile();
					try {
						fileBytes = CodecUtils.base64Encode(entry.sourcePath).getBytes("UTF8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						failWithSdkError();
						return;
					}
					savedMessage = new TeamMessage();
					savedMessage.senderId = ImSessionManager.getInstance().getCachedName();
					savedMessage.teamId = message.teamId;
					savedMessage.localId = message.localId;
					savedMessage.type = TeamMessage.MessageType.NormalFileText;
					savedMessage.rawContent = entry.fileId;
				} else {
					retryNext();
					return;
				}
				break;
			case Unit:
			default:
				retryNext();
				return;
			}
			// The listeners route the upload back into this task: success goes to
			// FileUploadDoneListener, errors go to UploadErrorListener, and progress goes into
			// updateProgress.
			FileUploader uploader = new FileUploader();
			uploader.errorListener = new UploadErrorListener(this);
			uploader.doneEndListener = new FileUploadDoneListener(this, uploader);
			uploader.progressListener = new ActionProgressListener() {
				@Override
				public void onActionPartiallyDone(double progress) {
					updateProgress(progress);
				}
			};
			uploader.buffer = fileBytes;
			uploader.begin();
			break;
		case 2: // send message
			GroupMessageSendTask groupTask = new GroupMessageSendTask();
			if(savedMessage != null) {
				groupTask.message = savedMessage;
			} else {
				groupTask.message = message;
			}
			groupTask.doneEndListener = new FileSendDoneListener(this);
			groupTask.errorListener = new FileSendErrorListener(this);
			groupTask.begin();
			break;
		}
	}
	@Override
	public final void onFailed(String reason) {
		// A value of -1 marks the send as failed, and observers of this message's key are then
		// notified.
		message.errorCount = -1;
		message.saveFile();
		NotificationCenter.getInstance().postNotificationName(message.getKey());
		ImSessionManager.getInstance();
	}
	@Override
	public final void onDone() {
		// This is the same test as in step 1, so for long text savedMessage is the uploaded file
		// message and its server msgId and sendTime are copied onto the original.
		if(message.rawContent.length() > textLimit) {
			savedMessage.errorCount = 0;
			savedMessage.saveFile();
			message.msgId = savedMessage.msgId;
			message.sendTime = savedMessage.sendTime;
		}
		TeamMessageManager.getInstance().moveToSent(message);
		message.errorCount = 0;
		message.saveFile();
		NotificationCenter.getInstance().postNotificationName(message.getKey());
	}
}
