package app.im.bridge;

import am.b.d.team.TeamMessage;
import app.emoji.panel.EmoticonText;

import app.image.ImageCache;

import java.util.Observable;
import java.util.Observer;

/**
 * Passes a received group picture to the group message listener once its image file has loaded.
 */
final class PhotoMessageObserver implements Observer {
    @Override
    public final void update(Observable o, Object arg) {
        if (!(arg instanceof TeamMessage)) {
            EmoticonText.logError();
        } else if (GroupManager.groupMessageListener != null) {
            TeamMessage msg = (TeamMessage) arg;
            // The bitmap is looked up in ImageCache by file id when the notice arrives; the group
            // id goes out as hex.
            GroupManager.groupMessageListener.onReceiveBitmap(ImageCache.getInstance().getImageFile(msg.getFileId()).getBitmap(), Long.toHexString(msg.teamId), msg.senderId, msg.sendTime);
        }
    }
}
