/*
 * Maps the record-and-send outcome of audio sent to a group onto GroupManager notifications,
 * tagged "SendAudioToGroup" with the timestamp given at construction.
 */
package app.im.bridge;

import imsdk.data.IMMyself;

final class AudioSendCallback implements AudioRecordManager.RecordListener {
    private final long timestamp;
    private final IMMyself.OnActionListener listener;

    AudioSendCallback(IMMyself.OnActionListener listener, long timestamp) {
        this.listener = listener;
        this.timestamp = timestamp;
    }

    public final void onRecordFailure(String message) {
        // A recording failure is reported through the same call as a send failure, so the listener
        // cannot tell the two apart.
        GroupManager.notifyDefaultFailure(this.listener, "SendAudioToGroup", this.timestamp);
    }

    /**
     * Left empty on purpose, because only the send outcome ends the action. Success is reported
     * from onSendSuccess.
     */
    public final void onRecordSuccess() {
    }

    public final void onSendFailure(String message) {
        GroupManager.notifyDefaultFailure(this.listener, "SendAudioToGroup", this.timestamp);
    }

    public final void onSendSuccess() {
        GroupManager.notifySuccess(this.listener, "SendAudioToGroup", this.timestamp);
    }
}
