/*
 * Reports photo download progress by writing it into the message's JSON content, then posting
 * IMReceiveBitmapProgress with the message.
 */
package app.im.message;

import app.storage.NotificationCenter;
import app.message.user.UserMessage;
import app.download.BaseAction;
import app.emoji.panel.EmoticonText;

import org.json.JSONException;

final class BitmapProgressListener
    implements BaseAction.ActionProgressListener
{

    @Override
    public final void onActionPartiallyDone(double progress)
    {
        // Without JSON content there is nowhere to store the progress, so nothing is posted.
        if(message.getJsonContent() == null)
        {
            EmoticonText.logError();
            return;
        }
        try
        {
            // The value is divided by 100 before storing, so 45 is stored as 0.45.
            message.getJsonContent().put("progress", Double.valueOf(progress / 100D));
        }
        catch(JSONException e)
        {
            e.printStackTrace();
            EmoticonText.logError();
            return;
        }
        NotificationCenter.getInstance().postNotification("IMReceiveBitmapProgress", message);
    }

    private MessageReceiver host;
    private final UserMessage message;

    BitmapProgressListener(MessageReceiver host, UserMessage message)
    {
        this.message = message;
    }
}
