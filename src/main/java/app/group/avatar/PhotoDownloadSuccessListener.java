package app.group.avatar;

import app.download.BaseAction;
import app.download2.ImageDownloader;

/**
 * The photo is downloaded (and cached by the downloader); the task ends with its bitmap and bytes.
 */
final class PhotoDownloadSuccessListener implements BaseAction.ActionDoneEndListener {
    private final GroupPhotoTask owner;
    private final ImageDownloader task;

    PhotoDownloadSuccessListener(GroupPhotoTask owner, ImageDownloader task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void onActionDoneEnd() {
        // Both fields are filled before finishOk, so the finished task already holds the bitmap
        // and bytes.
        owner.bitmap = task.bitmap;
        owner.bytes = task.fileData;
        owner.finishOk();
    }
}
