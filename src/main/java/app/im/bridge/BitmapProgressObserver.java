/*
 * Turns a photo UserMessage notification into onReceiveBitmapProgress callbacks on both ImClient's
 * bitmap listener and its general listener. A message passes only if it is flagged outgoing, is
 * typed Photo, arrives while logged in, has nonzero and equal session and peer uids, and carries
 * jsonContent. The progress value is read from that JSON and delivered with the hex message id,
 * sender and send time. When not logged in, the message is dropped without a log entry.
 */
package app.im.bridge;

import app.message.user.UserMessage;
import app.emoji.panel.EmoticonText;

import imsdk.data.IMMyself;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;

final class BitmapProgressObserver implements Observer {
    BitmapProgressObserver() {
    }

    @Override
    public final void update(Observable o, Object arg) {
        if (!(arg instanceof UserMessage)) {
            EmoticonText.logError();
            return;
        }
        UserMessage userMsg = (UserMessage) arg;
        if (!userMsg.outgoing) {
            EmoticonText.logError();
        } else if (userMsg.type != UserMessage.MessageType.Photo) {
            EmoticonText.logError();
        } else if (ImClient.getLoginStatus() == IMMyself.LoginStatus.Logined) {
            if (ImSessionManager.getInstance().getUserId() == 0) {
                EmoticonText.logError();
            } else if (userMsg.getPeerUid() == 0) {
                EmoticonText.logError();
            } else if (userMsg.getPeerUid() != ImSessionManager.getInstance().getUserId()) {
                EmoticonText.logError();
            } else if (userMsg.jsonContent == null) {
                EmoticonText.logError();
            } else {
                // A missing or non-numeric "progress" field throws JSONException, which is printed
                // and leaves the value at 0.0, so listeners still get a callback with zero
                // progress.
                double progressValue = 0.0d;
                try {
                    progressValue = userMsg.jsonContent.getDouble("progress");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (ImClient.sOnReceiveBitmapListener != null) {
                    ImClient.sOnReceiveBitmapListener.onReceiveBitmapProgress(progressValue, Long.toHexString(userMsg.msgId), userMsg.senderId, userMsg.sendTime);
                }
                if (ImClient.sListener != null) {
                    ImClient.sListener.onReceiveBitmapProgress(progressValue, Long.toHexString(userMsg.msgId), userMsg.senderId, userMsg.sendTime);
                }
            }
        }
    }
}
