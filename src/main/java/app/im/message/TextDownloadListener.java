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
        String s;
        try
        {
            s = new String(data.fileData, "UTF8");
        }
        catch(UnsupportedEncodingException unsupportedencodingexception)
        {
            unsupportedencodingexception.printStackTrace();
            EmoticonText.logError();
            return;
        }
        // Acknowledged while the content is still the short file reference.
        MessageReceiver.validateMessage(message);
        message.rawContent = CodecUtils.base64Decode(s);
        if(message.type == UserMessage.MessageType.NormalFileText)
        {
            message.type = UserMessage.MessageType.Normal;
            message.saveFile();
            MessageReceiver.recordConversation(message);
            NotificationCenter.getInstance().postNotification("IMReceiveText", message);
        } else
        {
            message.type = UserMessage.MessageType.Custom;
            message.saveFile();
            UserCustomMessageHistory usercustommessagehistory = MessageHistoryManager.getInstance().getCustomHistory(message.senderId);
            usercustommessagehistory.addReceived(message.msgId);
            usercustommessagehistory.saveFile();
            NotificationCenter.getInstance().postNotificationName(usercustommessagehistory.getNotificationKey());
            NotificationCenter.getInstance().postNotification("IMReceiveCustomMessage", message);
        }
    }

    private final UserMessage message;
    private final FileDownloader data;

    TextDownloadListener(UserMessage messageobj, FileDownloader filedownloader)
    {
        message = messageobj;
        data = filedownloader;
    }
}
