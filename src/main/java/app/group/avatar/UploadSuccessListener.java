package app.group.avatar;

import app.download.BaseAction;
import app.download2.FileUploader;

/**
 * The avatar is uploaded; its file id becomes the task's file key for the next step.
 */
final class UploadSuccessListener implements BaseAction.ActionDoneEndListener {
    private final AvatarUploadTask owner;
    private final FileUploader task;

    UploadSuccessListener(AvatarUploadTask owner, FileUploader task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void onActionDoneEnd() {
        // This is set before retryNext so that the step that follows already finds the uploaded
        // file's id.
        owner.fileKey = task.fileId;
        owner.retryNext();
    }
}
