package app.im.message;

import app.download.BaseAction;
import app.emoji.panel.EmoticonText;

/**
 * A pushed message that could not be loaded is only logged; it is not acknowledged.
 */
final class MessageLoadFailListener implements BaseAction.ActionFailedListener
{
    MessageLoadFailListener(MessageReceiver receiver)
    {
    }

    /**
     * Neither owner is stored, so both constructors behave the same.
     */
    MessageLoadFailListener(TeamMsgPushHandler handler)
    {
    }

    @Override
    public final void onActionFailed(String info)
    {
        // The info text is not included in the log call.
        EmoticonText.logError();
    }
}
