/*
 * Fails a RecordTask when its action fails. The listener is notified only on the first callback
 * while the task is sending; later or early callbacks are just logged.
 */
package app.im.bridge;

import app.im.bridge.AudioRecordManager.RecordTask;
import app.emoji.panel.EmoticonText;
import app.download.BaseAction.ActionFailedListener;

final class SendFailListener implements ActionFailedListener
{
	private RecordTask task;

	SendFailListener(RecordTask taskin)
	{
		this.task = taskin;
	}

	@Override
	public final void onActionFailed(String error)
	{
		if(task.finished)
		{
			EmoticonText.logError();
			return;
		}
		else if(! task.sending)
		{
			EmoticonText.logError();
			return;
		}
		else
		{
			task.sending = false;
			task.finished = true;
			if(task.listener != null)
				task.listener.onSendFailure(error);
		}
	}
}
