/*
 * When a content file has downloaded, reads its bytes as UTF-8 text, acknowledges the message,
 * base64-decodes the text into rawContent, and files the message as either a normal text or a
 * custom message. Each branch sets the final type, saves the message, records it in the matching
 * history and posts the notices that listeners wait for.
 */
package app.im.message;

import app.storage.CodecUtils;
import app.storage.NotificationCenter;
import app.message.user.UserMessage;
import am.b.d.usermsg.MessageHistoryManager;
import am.b.d.usermsg.UserCustomMessageHistory;
import app.download.BaseAction;
import app.download2.FileDownloader;
import app.emoji.panel.EmoticonText;

import java.io.UnsupportedEncodingException;

/**
 * Runs when a long text's content file has been downloaded; turns the downloaded bytes into the
 * message text (user twin of GroupTextReceiveListener).
 */
final class TextDownloadListener
    implements BaseAction.ActionDoneEndListener
{

    @Override
    public final void onActionDoneEnd()
    {
        String base64Text;
        try
        {
            // If the bytes cannot be turned into text, the message is left unacknowledged and
            // unsaved.
            base64Text = new String(downloader.fileData, "UTF8");
        }
        catch(UnsupportedEncodingException e)
        {
            e.printStackTrace();
            EmoticonText.logError();
            return;
        }
        // Acknowledged while the content is still the short file reference.
        MessageReceiver.sendAck(message);
        message.rawContent = CodecUtils.base64Decode(base64Text);
        // Only NormalFileText becomes a plain text; every other type goes down the custom branch.
        if(message.type == UserMessage.MessageType.NormalFileText)
        {
            // The type is changed before saving, so the stored message no longer reads as a file
            // reference.
            message.type = UserMessage.MessageType.Normal;
            message.saveFile();
            MessageReceiver.recordConversation(message);
            NotificationCenter.getInstance().postNotification("IMReceiveText", message);
        } else
        {
            message.type = UserMessage.MessageType.Custom;
            message.saveFile();
            // The custom history is keyed by sender; its own notification key is posted as well as
            // the global "IMReceiveCustomMessage".
            UserCustomMessageHistory history = MessageHistoryManager.getInstance().getCustomHistory(message.senderId);
            history.addReceived(message.msgId);
            history.saveFile();
            NotificationCenter.getInstance().postNotificationName(history.getNotificationKey());
            NotificationCenter.getInstance().postNotification("IMReceiveCustomMessage", message);
        }
    }

    private final UserMessage message;
    private final FileDownloader downloader;

    TextDownloadListener(UserMessage message, FileDownloader downloader)
    {
        this.message = message;
        this.downloader = downloader;
    }
}
