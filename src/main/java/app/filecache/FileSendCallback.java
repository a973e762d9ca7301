/*
 * Runs when the upload finishes. It moves the uploaded item's local file from its old name to the
 * uploaded fileId, stamps that id on the message to send and calls owner.retryNext. Long text uses
 * the owner's LocalFileEntry, while audio and photo reuse the original message as savedMessage.
 * Any missing piece fails the owner with an SDK error.
 */
package app.filecache;

import app.download.BaseAction;
import app.download2.FileUploader;
import app.audio2.AudioCache;
import app.audio2.AudioFile;
import app.image.ImageCache;
import app.image.ImageFile;
import app.message.user.UserMessage;

final class FileSendCallback
        implements BaseAction.ActionDoneListener {
    private final FileUploader upload;
    private FileMessageSender owner;

    FileSendCallback(FileMessageSender task, FileUploader upload) {
        this.owner = task;
        this.upload = upload;
    }

    @Override
    public final void onDone() {
        UserMessage.MessageType type = owner.message.type;
        switch (type) {
            case Normal:
            case Custom: {
                // Long text needs its file-text copy from step 1 and an existing local file, or
                // the send fails.
                if (owner.savedMessage == null) {
                    owner.failWithSdkError();
                    return;
                }

                // 删除无用文件,重命名
                FileMessageSender.LocalFileEntry oldFile = FileMessageSender.LocalFileManager
                        .getInstance().getOrCreate(owner.savedMessage.getFileId());
                if (oldFile == null) {
                    owner.failWithSdkError();
                    return;
                }
                if (!oldFile.isLocalFileExist()) {
                    owner.failWithSdkError();
                    return;
                }
                // The old file is removed while fileId still names it. The entry is then rekeyed
                // and saved again, which writes it under a path built from the uploaded id.
                oldFile.removeFile();
                FileMessageSender.LocalFileManager.getInstance().rename(
                        oldFile.fileId, upload.fileId);
                oldFile.fileId = upload.fileId;
                oldFile.saveFile();
            }
            break;
            case Audio: {
                // Audio is sent as the original message, so that message becomes savedMessage and
                // gets the uploaded id below.
                owner.savedMessage = owner.message;

                // 重命名
                AudioFile file = AudioCache.getInstance().getAudioFile(
                        owner.message.getFileId());
                // The file is removed before its name changes, and it is saved again after the
                // cache has been rekeyed to the uploaded id.
                file.removeFile();
                AudioCache.getInstance().renameFile(file.fileName, upload.fileId);
                file.fileName = upload.fileId;
                file.saveFile();
            }
            break;
            case Photo: {
                // Photo is handled the same way: the original message becomes savedMessage, and
                // the file is removed, renamed and saved again.
                owner.savedMessage = owner.message;

                // 重命名
                ImageFile file = ImageCache.getInstance().getImageFile(
                        owner.message.getFileId());
                file.removeFile();
                ImageCache.getInstance().renameImage(file.name, upload.fileId);
                file.name = upload.fileId;
                file.saveFile();
            }
            break;
            default: {
                owner.failWithSdkError();
                return;
            }
        }

        if (owner.savedMessage == null) {
            owner.failWithSdkError();
            return;
        }

        owner.savedMessage.setFileId(upload.fileId);
        owner.retryNext();
    }
}
