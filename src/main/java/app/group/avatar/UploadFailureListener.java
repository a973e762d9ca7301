package app.group.avatar;

import app.download.BaseAction;
import app.download2.FileUploader;

/**
 * The avatar upload failed; the task fails with the same text.
 */
final class UploadFailureListener implements BaseAction.ActionFailedListener {
    private final AvatarUploadTask owner;
    private final FileUploader task;

    UploadFailureListener(AvatarUploadTask owner, FileUploader task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void onActionFailed(String info) {
        // The uploader's failure text is forwarded unchanged, and fileKey is not touched on this
        // path.
        owner.finishWithError(info);
    }
}
