package imsdk.views;

import java.util.Observable;
import java.util.Observer;

/**
 * New-message observer holding the view. It is a no-op until the adapter exists.
 */
class IMGroupChatView$2 implements Observer
{
	final IMGroupChatView chatView;

	IMGroupChatView$2(IMGroupChatView teamChatChatRoomView)
	{
		chatView = teamChatChatRoomView;
	}

	// 接收到新消息时刷新列表
	@Override
	public void update(Observable observable, Object object)
	{
		System.out.println("getNewMsgNotificationKey");
		if (chatView.mAdapter != null)
		{
			chatView.mAdapter.notifyDataSetChanged();
			// Scrolls to the last adapter row, which is the newest message.
			chatView.mListView.setSelection(chatView.mAdapter.getCount() - 1);
		}

	}
}
