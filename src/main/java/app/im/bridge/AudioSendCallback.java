package app.im.bridge;

import imsdk.data.IMMyself;

/**
 * Both a record failure and a send failure produce the same default failure. Recording success
 * alone reports nothing, because only a completed send counts.
 */
final class AudioSendCallback implements AudioRecordManager.RecordListener {
    private final long groupId;
    private final IMMyself.OnActionListener listener;

    AudioSendCallback(IMMyself.OnActionListener onActionListener, long j) {
        this.listener = onActionListener;
        this.groupId = j;
    }

    public final void onRecordFailure(String str) {
        GroupManager.notifyDefaultFailure(this.listener, "SendAudioToGroup", this.groupId);
    }

    public final void onRecordSuccess() {
    }

    public final void onSendFailure(String str) {
        GroupManager.notifyDefaultFailure(this.listener, "SendAudioToGroup", this.groupId);
    }

    public final void onSendSuccess() {
        GroupManager.notifySuccess(this.listener, "SendAudioToGroup", this.groupId);
    }
}
