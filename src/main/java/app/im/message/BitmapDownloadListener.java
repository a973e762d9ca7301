/*
 * Completes the download of a received photo. When the image file belongs to the message's file
 * id, it stores the downloaded bytes in that file and saves it. IMReceiveBitmap is posted only if
 * the saved file then yields a bitmap.
 */
package app.im.message;

import app.storage.NotificationCenter;
import app.message.user.UserMessage;
import app.download.BaseAction;
import app.download2.FileDownloader;
import app.emoji.panel.EmoticonText;
import app.image.ImageFile;

final class BitmapDownloadListener
    implements BaseAction.ActionDoneEndListener
{
    @Override
    public final void onActionDoneEnd()
    {
        if(!bitmapFile.name.equals(message.getFileId()))
        {
            EmoticonText.logError();
            return;
        }
        bitmapFile.data = task.fileData;
        bitmapFile.saveFile();
        // A null bitmap after saving is logged, and observers are not told.
        if(bitmapFile.getBitmap() == null)
        {
            EmoticonText.logError();
            return;
        } else
        {
            NotificationCenter.getInstance().postNotification("IMReceiveBitmap", message);
            return;
        }
    }

    private MessageReceiver host;
    private final ImageFile bitmapFile;
    private final UserMessage message;
    private final FileDownloader task;

    BitmapDownloadListener(MessageReceiver host, ImageFile bitmapFile, UserMessage message, FileDownloader task)
    {
        this.bitmapFile = bitmapFile;
        this.message = message;
        this.task = task;
    }
}
