package app.group.avatar;

import app.download.BaseAction;

/**
 * Passes the download progress (percent) on as the task's progress.
 */
final class AvatarDownloadProgressListener implements BaseAction.ActionProgressListener {
    private final GroupAvatarTask owner;

    AvatarDownloadProgressListener(GroupAvatarTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onActionPartiallyDone(double progress) {
        // Progress is forwarded as is, with no scaling, so it keeps the downloader's range.
        owner.updateProgress(progress);
    }
}
