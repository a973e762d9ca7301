/*
 * Every 200 ms while a task's recorder exists, turns its peak amplitude into a 0 to 100 decibel
 * level, posts it as "volumeUpdated" and adds 200 ms to the task's duration.
 */
package app.im.bridge;

import app.core.AppContext;
import app.storage.NotificationCenter;

final class VolumeSampler implements Runnable
{
    private AudioRecordManager.RecordTask task;

    VolumeSampler(AudioRecordManager.RecordTask parent)
    {
        this.task = parent;
    }

    @Override
    public final void run()
    {
        // Once stopRecording nulls the recorder, the sampler stops re-posting itself.
        if (task.recorder != null)
        {
            // volume
            double amp = task.recorder.getMaxAmplitude();
            // e.g. amplitude 1000 gives 20 * 3 = 60; an amplitude of 1 or 0 gives 0.
            int volume = (amp > 1 ? (int) (20 * Math.log10(amp)) : 0); // dB 0~100
            if (volume > 100)
            {
                volume = 100;
            }
            NotificationCenter.getInstance().postNotification("volumeUpdated", volume);

            // update task
            AppContext.getHandler()
                    .postDelayed(this.task.volumeTask, 200/* 毫秒 */);
            task.durationMs += 200; // 毫秒
        }
    }
}
