/*
 * Maps the recorder's results for one stopRecording call onto the shared success and failure
 * reports under "SendAudio" and that call's start time, with record and send failures reported
 * alike.
 */
package app.im.bridge;

import imsdk.data.IMMyself;

final class SendAudioCallback implements AudioRecordManager.RecordListener {
    private final IMMyself.OnActionListener listener;
    private final long timestamp;

    SendAudioCallback(IMMyself.OnActionListener listener, long timestamp) {
        this.listener = listener;
        this.timestamp = timestamp;
    }

    @Override
    public final void onRecordFailure(String e) {
        ImClient.commonActionFailure(listener, "SendAudio", timestamp);
    }

    /**
     * A finished recording alone is not reported; only the send result ends the operation.
     */
    @Override
    public final void onRecordSuccess() {
    }

    @Override
    public final void onSendFailure(String e) {
        ImClient.commonActionFailure(listener, "SendAudio", timestamp);
    }

    @Override
    public final void onSendSuccess() {
        ImClient.commonActionSuccess(listener, "SendAudio", timestamp);
    }
}
