package imsdk.views;

import app.emoticon.AppLog;
import app.emoji.panel.EmoticonText;
import app.im.bridge.RecordSendHandler;
import app.image.ImageCache;
import app.image.ImageFile;
import am.b.d.team.TeamMessage;
import im.team.history.TeamMsgHistory;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;

/**
 * Standalone copy of the photo-arrival observer in addListeners. It reaches into the view's
 * package fields for the history, adapter, list and id table.
 */
class IMGroupChatView$13 implements Observer
{
	final IMGroupChatView chatView;

	IMGroupChatView$13(IMGroupChatView teamChatChatRoomView)
	{
		chatView = teamChatChatRoomView;
	}

	@Override
	public void update(Observable observable, Object obj)
	{
		if (!(obj instanceof TeamMessage))
		{
			EmoticonText.logError();
		}
		else
		{
			final TeamMessage message = (TeamMessage) obj;
			if (message.type != TeamMessage.MessageType.Photo)
			{
				EmoticonText.logError();
			}
			else if (!RecordSendHandler.checkUserId(message.senderId))
			{
				EmoticonText.logError();
			}
			else if (message.teamId == 0)
			{
				EmoticonText.logError();
			}
			else if (!RecordSendHandler.checkGroupId(Long.toHexString(message.teamId)))
			{
				EmoticonText.logError();
			}
			else if (message.sendTime == 0)
			{
				EmoticonText.logError();
			}
			else if (message.type != TeamMessage.MessageType.Photo)
			{
				EmoticonText.logError();
			}
			else if (!RecordSendHandler.checkFileId(message.getFileId()))
			{
				EmoticonText.logError();
			}
			else
			{
				final ImageFile imageFile = ImageCache.getInstance().getImageFile(message.getFileId());
				final TeamMsgHistory history = chatView.mTeamChatMsgHistory;
				// Keys are "R_<msgId>" for outgoing messages, "S_<msgId>" for incoming ones that
				// have a server id, and the bare localId otherwise. -1 means the message is not in
				// the history.
				final int num = message.outgoing ? history.msgKeys.indexOf("R_" + message.msgId) : (message.msgId != 0 ? history.msgKeys
						.indexOf("S_" + message.msgId) : history.msgKeys.indexOf(message.localId + ""));
				if (num == -1)
				{
					EmoticonText.logError();
				}
				else
				{
					if (chatView.mAdapter != null)
					{
						// History index 0 is the newest message, so the adapter row is count -
						// index - 1. With 10 rows, index 0 maps to row 9.
						View view = chatView.getViewByPosition(chatView.mAdapter.getCount() - num - 1, chatView.mListView);
						TextView textview;
						if (message.type != null && message.type.equals(TeamMessage.MessageType.Photo))
						{
							textview = (TextView) view.findViewById(chatView.ids.get(8));
							view.findViewById(chatView.ids.get(9)).setVisibility(View.GONE);
							textview.setVisibility(View.GONE);
							ImageView photoImageView = (ImageView) view.findViewById(chatView.ids.get(10));
							RelativeLayout.LayoutParams photoLayout = (RelativeLayout.LayoutParams) photoImageView.getLayoutParams();
							// The image view takes the bitmap's raw pixel size, with ids[8] and
							// ids[9] hidden as the loading overlays.
							photoLayout.height = imageFile.getBitmap().getHeight();
							photoLayout.width = imageFile.getBitmap().getWidth();
							AppLog.log("=== IMGroupVIew  photo.mBitmap 尺寸 ： 宽= " + photoLayout.height + "  高=" + photoLayout.width);
							photoImageView.setLayoutParams(photoLayout);
							photoImageView.setImageBitmap(imageFile.getBitmap());
						}
					}
				}
			}
		}
	}
}
