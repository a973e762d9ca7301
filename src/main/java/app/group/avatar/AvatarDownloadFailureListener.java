package app.group.avatar;

import app.download.BaseAction;

/**
 * The download failed; the avatar task fails with the same text.
 */
final class AvatarDownloadFailureListener implements BaseAction.ActionFailedListener {
    private final GroupAvatarTask owner;

    AvatarDownloadFailureListener(GroupAvatarTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onActionFailed(String info) {
        // The downloader's failure text is forwarded unchanged, and no bitmap or bytes are set.
        owner.finishWithError(info);
    }
}
