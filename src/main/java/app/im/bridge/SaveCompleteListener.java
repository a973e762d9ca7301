/*
 * Completes a sent team message. On the done callback it stores the updated message id in the chat
 * history and saves it, then moves the task from sending to finished and reports success once.
 */
package app.im.bridge;

import app.im.bridge.AudioRecordManager.RecordTask;
import im.team.history.TeamChatHistory;
import am.b.d.team.TeamMessage;
import app.emoji.panel.EmoticonText;
import app.download.BaseAction.ActionDoneEndListener;

final class SaveCompleteListener implements ActionDoneEndListener
{
	private RecordTask task;
	private final TeamChatHistory history;
	private final TeamMessage message;

	SaveCompleteListener(RecordTask taskin, TeamChatHistory storein, TeamMessage msgin)
	{
		this.task = taskin;
		this.history = storein;
		this.message = msgin;
	}

	@Override
	public final void onActionDoneEnd()
	{
		// The history is updated and saved even when the task is already finished or not sending.
		history.updateMessageId(message);
		history.saveFile();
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
				task.listener.onSendSuccess();
		}
	}
}
