package app.im.message;

import app.im.bridge.ImSessionManager;
import app.im.bridge.RecordSendHandler;
import app.message.user.UserMessage;
import app.download.BaseAction;
import app.filecache.MessageInfoLoadTask;
import app.emoji.panel.EmoticonText;

/**
 * Checks a loaded message before dispatch: it must not be type Unit, sender and peer ids must pass
 * checkUserId, getPeerUid() must equal the current uid, and msgId and sendTime must be nonzero.
 */
final class MessageTaskDoneListener
    implements BaseAction.ActionDoneEndListener
{
    @Override
    public final void onActionDoneEnd()
    {
        UserMessage message = task.message;
        // A null message means loading produced nothing, so the push is silently ignored.
        if(message != null)
            if(message.type == UserMessage.MessageType.Unit)
                EmoticonText.logError();
            else
            if(!RecordSendHandler.checkUserId(message.senderId))
                EmoticonText.logError();
            else
            if(!RecordSendHandler.checkUserId(message.peerId))
                EmoticonText.logError();
            else
            if(message.getPeerUid() != ImSessionManager.getInstance().getUserId())
                EmoticonText.logError();
            else
            if(message.msgId == 0L)
                EmoticonText.logError();
            else
            if(message.sendTime == 0L)
                EmoticonText.logError();
            else
                host.dispatchMessage(message);
    }

    private MessageReceiver host;
    private final MessageInfoLoadTask task;

    MessageTaskDoneListener(MessageReceiver host, MessageInfoLoadTask task)
    {
        this.host = host;
        this.task = task;
    }
}
