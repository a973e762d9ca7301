/*
 * Handles the IMReceiveBitmap notification by checking a UserMessage step by step and, once the
 * photo's bitmap is found in the image cache, handing it to the bitmap listener and the catch-all
 * listener held as statics on ImClient. Each rejected step is logged through
 * EmoticonText.logError, except a missing login, which is silently ignored. The message must carry
 * the outgoing flag, be of Photo type and have a peer uid equal to the session's own non-zero uid.
 */
package app.im.bridge;

import app.emoji.panel.EmoticonText;
import app.image.ImageCache;
import app.image.ImageFile;
import app.message.user.UserMessage;

import imsdk.data.IMMyself;

import java.util.Observable;
import java.util.Observer;

final class BitmapReceiveObserver implements Observer {
    @Override
    public final void update(Observable observable, Object data) {
        if (!(data instanceof UserMessage)) {
            EmoticonText.logError();
        } else {
            UserMessage msg = (UserMessage) data;
            if (!msg.outgoing) {
                EmoticonText.logError();
            } else if (msg.type != UserMessage.MessageType.Photo) {
                EmoticonText.logError();
            } else if (ImClient.getLoginStatus() != IMMyself.LoginStatus.Logined) {
                // 未登录时忽略
            } else if (ImSessionManager.getInstance().getUserId() == 0) {
                EmoticonText.logError();
            } else if (msg.getPeerUid() == 0) {
                EmoticonText.logError();
            } else if (msg.getPeerUid() != ImSessionManager.getInstance().getUserId()) {
                EmoticonText.logError();
            } else {
                String fileId = msg.getFileId();

                if (!RecordSendHandler.checkFileId(fileId)) {
                    EmoticonText.logError();
                } else {
                    ImageFile img = ImageCache.getInstance().getImageFile(fileId);
                    if (img.getBitmap() == null) {
                        EmoticonText.logError();
                    } else {
                        // The message id goes out as lowercase hex, so an id of 255 is reported as
                        // "ff".
                        if (ImClient.sOnReceiveBitmapListener != null)
                            ImClient.sOnReceiveBitmapListener.onReceiveBitmap(img.getBitmap(), Long.toHexString(msg.msgId), msg.senderId, msg.sendTime);
                        if (ImClient.sListener != null)
                            ImClient.sListener.onReceiveBitmap(img.getBitmap(), Long.toHexString(msg.msgId), msg.senderId, msg.sendTime);
                    }
                }
            }
        }
    }
}
