/*
 * Finishes the download of a received audio file. Unless the message is already stored locally, it
 * acknowledges and saves the message. If the audio cache entry still matches the message's file
 * id, it renames that entry to the downloaded file id, stores the downloaded bytes, records the
 * conversation and posts IMReceiveAudio.
 */
package app.im.message;

import app.storage.NotificationCenter;
import app.message.user.UserMessage;
import app.download.BaseAction;
import app.download2.FileDownloader;
import app.emoji.panel.EmoticonText;
import app.audio2.AudioCache;
import app.audio2.AudioFile;

final class AudioDownloadListener implements
        BaseAction.ActionDoneEndListener
{

    @Override
    public final void onActionDoneEnd()
    {
        // A message already on disk was handled before, so it is only acknowledged.
        if (message.isLocalFileExist()) {
            MessageReceiver.sendAck(message);
            return;
        }

        MessageReceiver.sendAck(message);
        if (!message.saveFile()) {
            MessageReceiver.sendAck(message);
            EmoticonText.logError();
            return;
        }
        // The cache entry must belong to this message's file; otherwise the downloaded data is not
        // stored.
        if (!audioFile.fileName.equals(message.getFileId()))
        {
            EmoticonText.logError();
        } else
        {
            // The rename uses the old name, so it must run before fileName is reassigned on the
            // next line.
            AudioCache.getInstance().renameFile(audioFile.fileName, task.fileId);
            audioFile.fileName = task.fileId;
            audioFile.data = task.fileData;
            audioFile.saveFile();
            MessageReceiver.recordConversation(message);
            NotificationCenter.getInstance().postNotification("IMReceiveAudio", message);
        }
    }

    private MessageReceiver host;
    private final UserMessage message;
    private final AudioFile audioFile;
    private final FileDownloader task;

    AudioDownloadListener(MessageReceiver host, UserMessage message, AudioFile audioFile, FileDownloader task)
    {
        this.host = host;
        this.message = message;
        this.audioFile = audioFile;
        this.task = task;
    }
}
