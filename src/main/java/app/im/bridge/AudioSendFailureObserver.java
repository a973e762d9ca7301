/*
 * Forwards a failed audio send to ImClient's general listener as a "StopRecordingThenSendAudio"
 * action failure, with an empty error text and the message's localId. The notification argument
 * must be an audio UserMessage and the app context must be ready; any other argument is logged and
 * dropped.
 */
package app.im.bridge;

import app.core.AppContext;

import app.message.user.UserMessage;
import app.emoji.panel.EmoticonText;

import java.util.Observable;
import java.util.Observer;

final class AudioSendFailureObserver implements Observer {
    AudioSendFailureObserver() {
    }

    @Override
    public final void update(Observable o, Object arg) {
        if (!(arg instanceof UserMessage)) {
            EmoticonText.logError();
            return;
        }
        UserMessage msg = (UserMessage) arg;
        if (msg.type != UserMessage.MessageType.Audio) {
            EmoticonText.logError();
        } else if (!AppContext.isReady()) {
            EmoticonText.logError();
        } else if (ImClient.sListener != null) {
            ImClient.sListener.onActionFailure("StopRecordingThenSendAudio", "", msg.localId);
        }
    }
}
