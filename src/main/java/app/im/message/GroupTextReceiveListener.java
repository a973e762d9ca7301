/*
 * Finishes a team text message whose body arrived as a downloaded file. It decodes the downloaded
 * bytes as base64 text into the message content and switches the file text type to its in-line
 * type. It then saves and acknowledges the message, updates the recent group list, and posts a
 * group text or custom notification.
 */
package app.im.message;

import app.storage.CodecUtils;
import app.storage.NotificationCenter;
import am.b.d.team.TeamMessage;
import app.download.BaseAction;
import app.download2.FileDownloader;
import app.emoji.panel.EmoticonText;

import java.io.UnsupportedEncodingException;

final class GroupTextReceiveListener
    implements BaseAction.ActionDoneEndListener
{

    @Override
    public final void onActionDoneEnd()
    {
        // A message already saved locally was processed earlier and is only acknowledged.
        if(message.isLocalFileExist())
            TeamMsgPushHandler.sendAck(message);
        else
        {
            String base64Text;
            try
            {
                base64Text = new String(downloader.fileData, "UTF8");
            }
            catch(UnsupportedEncodingException e)
            {
                e.printStackTrace();
                EmoticonText.logError();
                return;
            }
            message.rawContent = CodecUtils.base64Decode(base64Text);
            // NormalFileText becomes Normal; any other type becomes Custom, and that choice also
            // picks the notification name below.
            if(message.type == TeamMessage.MessageType.NormalFileText)
                message.type = TeamMessage.MessageType.Normal;
            else
                message.type = TeamMessage.MessageType.Custom;
            message.saveFile();
            TeamMsgPushHandler.sendAck(message);
            TeamMsgPushHandler.updateRecentGroup(message);
            NotificationCenter.getInstance().postNotification(message.type == TeamMessage.MessageType.Custom ? "IMReceiveCustomMessageFromGroup" : "IMReceiveTextFromGroup", message);
            return;
        }
    }

    private TeamMsgPushHandler host;
    private final TeamMessage message;
    private final FileDownloader downloader;

    GroupTextReceiveListener(TeamMsgPushHandler host, TeamMessage message, FileDownloader downloader)
    {
        this.host = host;
        this.message = message;
        this.downloader = downloader;
    }
}
