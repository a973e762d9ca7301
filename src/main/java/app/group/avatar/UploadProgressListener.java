/*
 * Turns upload progress into the owning AvatarUploadTask's progress, scaled so that a finished
 * upload reports less than 100.
 */
package app.group.avatar;

import app.download.BaseAction;
import app.download2.FileUploader;

final class UploadProgressListener implements BaseAction.ActionProgressListener {

    final private FileUploader task;
    private AvatarUploadTask owner;

    UploadProgressListener(AvatarUploadTask owner, FileUploader task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void onActionPartiallyDone(double progress) {
        final long smallSize = 150;
        // Example: progress 50 with a total size of 850 gives 50 × 0.01 × 850 / 1000 = 0.425,
        // reported as 42.5; progress 100 reports 85.
        double newProgress = progress * 0.01 * this.task.getTotalSize() / (this.task.getTotalSize() + smallSize);
        this.owner.updateProgress(newProgress * 100);
        System.out.println("percentage:" + progress);
    }

}
