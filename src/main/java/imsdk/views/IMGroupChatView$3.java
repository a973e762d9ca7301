package imsdk.views;

import app.emoji.panel.EmoticonText;

import java.util.Observable;
import java.util.Observer;

/**
 * New-message observer for the setCustomUserID path. A missing adapter is logged instead of
 * silently ignored.
 */
class IMGroupChatView$3 implements Observer
{
	final IMGroupChatView chatView;

	IMGroupChatView$3(IMGroupChatView teamChatChatRoomView)
	{
		chatView = teamChatChatRoomView;
	}

	// 接收到新消息时刷新列表
	@Override
	public void update(Observable observable, Object object)
	{
		System.out.println("getNewMsgNotificationKey");
		if (chatView.mAdapter == null)
		{
			EmoticonText.logError();
		}
		else
		{
			// Refreshes the list and then jumps to the newest message at the last row.
			chatView.mAdapter.notifyDataSetChanged();
			chatView.mListView.setSelection(chatView.mAdapter.getCount() - 1);

		}

	}
}
