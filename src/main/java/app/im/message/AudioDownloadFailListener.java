package app.im.message;

import app.download.BaseAction;
import app.emoji.panel.EmoticonText;

/**
 * A received voice message whose file could not be downloaded is only logged.
 */
final class AudioDownloadFailListener implements BaseAction.ActionFailedListener
{
    /**
     * The receiver is neither stored nor told about the failure.
     */
    AudioDownloadFailListener(MessageReceiver receiver)
    {
    }

    @Override
    public final void onActionFailed(String info)
    {
        // The info text is not passed to the log.
        EmoticonText.logError();
    }
}
