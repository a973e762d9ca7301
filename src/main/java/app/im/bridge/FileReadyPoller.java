/*
 * Checks every 300 ms whether a stopped task's audio file can be read; once it can, it calls
 * sendRecord, and after too many misses it reports onRecordFailure("Timeout") and stops polling.
 */
package app.im.bridge;

import app.core.AppContext;
import app.emoji.panel.EmoticonText;

final class FileReadyPoller implements Runnable
{
    private AudioRecordManager.RecordTask task;

    FileReadyPoller(AudioRecordManager.RecordTask parent)
    {
        this.task = parent;
    }

    @Override
    public final void run()
    {
        // pollCount counts only misses and nothing resets it, so a task gets one budget of checks.
        if (!task.audioFile.readFromFile())
        {
            task.pollCount++;
            // Integer math, for example a timeoutSeconds of 10 gives 100/3 = 33 polls, about 10
            // seconds. Any timeoutSeconds of 0 or less allows 3 polls.
            long maxPolls = (task.timeoutSeconds > 0 ? (10 * task.timeoutSeconds)/3
                    : 3);
            // Once the limit is passed nothing re-posts the poller, so the clip stays unsent.
            if (task.pollCount > maxPolls)
            {
                EmoticonText.logError();
                if (task.listener != null)
                {
                    task.listener.onRecordFailure("Timeout");
                }
            }
            else
            {
                AppContext.getHandler()
                        .postDelayed(task.checkFileTask, 300);
            }
        }
        else
        {
            task.sendRecord();
        }
    }
}
