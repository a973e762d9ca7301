package app.group.avatar;

import app.download.BaseAction;
import app.download2.ImageDownloader;

/**
 * The download failed; the photo task fails with the same text.
 */
final class PhotoDownloadFailureListener implements BaseAction.ActionFailedListener {
    private final GroupPhotoTask owner;
    private final ImageDownloader task;

    PhotoDownloadFailureListener(GroupPhotoTask owner, ImageDownloader task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void onActionFailed(String info) {
        // The text is forwarded unchanged, so the task reports exactly the downloader's failure
        // message.
        owner.finishWithError(info);
    }
}
