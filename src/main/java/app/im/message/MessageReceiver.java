/*
 * Receives user message pushes from the socket layer and turns each one into stored history and
 * app notifications. While the user is logged in, onMessage starts a load task; its done listener
 * validates the resulting message and calls dispatchMessage. dispatchMessage branches on the
 * message type, and every branch only acknowledges messages already stored locally. Most branches
 * otherwise save and acknowledge the message through sendAck, record it, and post a notification
 * for that type. Photo, audio and file text messages hand the remaining work to download listeners
 * that finish once the file arrives.
 */
package app.im.message;

import am.core.base.service.socket.PushHandler;
import app.storage.NotificationCenter;
import app.storage.CodecUtils;
import app.im.bridge.ImSessionManager;
import app.im.bridge.RecordSendHandler;
import app.social.FriendsListData;
import app.message.user.UserMessage;
import am.b.d.usermsg.MessageHistoryManager;
import am.b.d.usermsg.RecentContactManager;
import am.b.d.usermsg.UserChatMessageHistory;
import am.b.d.usermsg.UserCustomMessageHistory;
import app.download2.FileDownloader;
import app.filecache.MessageInfoLoadTask;
import app.emoji.panel.EmoticonText;
import app.audio2.AudioCache;
import app.audio2.AudioFile;
import app.image.ImageCache;
import app.image.ImageFile;
import sdkcore.im.protocol.CommandId;
import am.b.a.team.TeamListAdd;

import imsdk.data.IMMyself;

import org.json.JSONObject;

public final class MessageReceiver extends PushHandler
{

    public MessageReceiver()
    {
        // Binds this handler to the user message push command through the commandId field
        // inherited from PushHandler.
        commandId = CommandId.IM_PUSH_CMD_IM_USER_MSG.getValue();
    }

    /**
     * Sends a received acknowledgement. Messages with no id, no sender uid, or raw content over 400
     * characters are not acknowledged.
     */
    static void sendAck(UserMessage message)
    {
        // A null message, a zero msgId or a zero sender uid is logged instead of acknowledged. A
        // 401 character rawContent passes every check but sends nothing and logs nothing.
        if(message == null)
            EmoticonText.logError();
        else
        if(message.msgId == 0L)
            EmoticonText.logError();
        else
        if(message.getSenderUid() == 0L)
            EmoticonText.logError();
        else
        if(message.rawContent.length() <= 400)
        {
            // The ack carries only the message id and the sender uid.
            UserMsgReceivedCmd ack = new UserMsgReceivedCmd();
            ack.msgId = message.msgId;
            ack.uid = message.getSenderUid();
            ack.send();
        }
    }

    /**
     * Adds the message to the sender's chat history and recent contacts. Skipped for invalid
     * sender ids, messages not marked received (outgoing false), or a zero msgId.
     */
    static void recordConversation(UserMessage message)
    {
        if(!RecordSendHandler.checkUserId(message.senderId))
            EmoticonText.logError();
        else
        if(!message.outgoing)
            EmoticonText.logError();
        else
        if(message.msgId == 0L)
        {
            EmoticonText.logError();
        } else
        {
            UserChatMessageHistory history = MessageHistoryManager.getInstance().getChatHistory(message.senderId);
            // Received entries are stored as "R_" plus the msgId at index 0, so the newest comes
            // first; msgId 42 becomes "R_42".
            history.items.add(0, "R_" + message.msgId);
            // timestamp is bumped on every change so observers can detect that the history moved.
            history.timestamp++;
            // Each recorded message raises the unread count by one; nothing here lowers it.
            history.unreadCount++;
            history.saveFile();
            NotificationCenter.getInstance().postNotificationName(history.getNotificationKey());
            // The sender moves to the front of recent contacts, and the change event is posted
            // only after the list is saved.
            RecentContactManager.getInstance().addPathFirst(message.senderId);
            RecentContactManager.getInstance().saveFile();
            NotificationCenter notificationCenter = NotificationCenter.getInstance();
            RecentContactManager.getInstance();
            notificationCenter.postNotificationName(RecentContactManager.getChangeEventName());
        }
    }

    /**
     * Every case ends in a return, so only message types without a case reach the code after the
     * switch.
     */
    void dispatchMessage(UserMessage message)
    {
        switch(message.type)
        {
        case Photo:
            // A photo message with empty raw content is logged and dropped without an
            // acknowledgement.
            if(message.rawContent.length() == 0)
            {
                EmoticonText.logError();
                return;
            }
            // A locally stored message was already processed, so only the acknowledgement is
            // repeated; the other cases follow the same rule.
            if(message.isLocalFileExist())
            {
                sendAck(message);
                return;
            }
            if(!RecordSendHandler.checkFileId(message.getFileId()))
            {
                EmoticonText.logError();
                return;
            } else
            {
                // If the image is already cached, the message is completed at once. Otherwise it
                // is still saved, recorded and announced first, and the download fills in the
                // image later through progress and done listeners.
                ImageFile imageFile = ImageCache.getInstance().getImageFile(message.getFileId());
                if(imageFile.isLocalFileExist())
                {
                    sendAck(message);
                    message.saveFile();
                    recordConversation(message);
                    NotificationCenter.getInstance().postNotification("IMReceiveBitmapMessage", message);
                    return;
                } else
                {
                    sendAck(message);
                    message.saveFile();
                    recordConversation(message);
                    // The done listener gets the downloader itself, so it can read the downloaded
                    // bytes when the transfer ends.
                    FileDownloader downloader = new FileDownloader();
                    downloader.fileId = message.getFileId();
                    NotificationCenter.getInstance().postNotification("IMReceiveBitmapMessage", message);
                    downloader.progressListener = new BitmapProgressListener(this, message);
                    downloader.doneEndListener = new BitmapDownloadListener(this, imageFile, message, downloader);
                    downloader.begin();
                    return;
                }
            }

        case Audio:
            // Unlike a photo, an audio message with a bad file id is still acknowledged.
            if(!RecordSendHandler.checkFileId(message.getFileId()))
            {
                EmoticonText.logError();
                sendAck(message);
                return;
            }
            if(message.isLocalFileExist())
            {
                sendAck(message);
                return;
            }
            AudioFile audioFile = AudioCache.getInstance().getAudioFile(message.getFileId());
            // With the audio already cached, the message is completed here. Otherwise it is
            // neither saved nor acknowledged until AudioDownloadListener runs.
            if(audioFile.isLocalFileExist())
            {
                sendAck(message);
                message.saveFile();
                recordConversation(message);
                NotificationCenter.getInstance().postNotification("IMReceiveAudio", message);
                return;
            } else
            {
                FileDownloader downloader = new FileDownloader();
                downloader.failedListener = new AudioDownloadFailListener(this);
                downloader.doneEndListener = new AudioDownloadListener(this, message, audioFile, downloader);
                downloader.fileId = message.getFileId();
                downloader.begin();
                return;
            }

        case Normal:
            // Plain text is complete in the push, so it is acknowledged, saved, recorded and
            // announced without any download.
            if(message.isLocalFileExist())
            {
                sendAck(message);
                return;
            }
            sendAck(message);
            message.saveFile();
            recordConversation(message);
            NotificationCenter.getInstance().postNotification("IMReceiveText", message);
            return;

        case NormalFileText:
        case CustomFileText:
            // Long text travels as an uploaded file; it is announced once the download is done.
            if(message.isLocalFileExist())
            {
                sendAck(message);
                return;
            }
            if(!RecordSendHandler.checkFileId(message.getFileId()))
            {
                EmoticonText.logError();
                return;
            }
            FileDownloader textDownloader = new FileDownloader();
            textDownloader.fileId = message.getFileId();
            // Nothing is saved or acknowledged here; that is left to TextDownloadListener once the
            // download ends.
            textDownloader.doneEndListener = new TextDownloadListener(message, textDownloader);
            textDownloader.begin();
            return;

        case IMSDKFriendRequest:
            if(message.isLocalFileExist())
            {
                sendAck(message);
                return;
            }
            // If saving fails, the message is still acknowledged and then logged, and no
            // notification is posted; the cases below repeat this pattern.
            if(!message.saveFile())
            {
                sendAck(message);
                EmoticonText.logError();
                return;
            }
            sendAck(message);
            NotificationCenter.getInstance().postNotification("ReceiveFriendRequest", message);
            return;

        case IMSDKAgreeToFriendRequest:
            if(message.isLocalFileExist())
            {
                sendAck(message);
                return;
            }
            if(!message.saveFile())
            {
                sendAck(message);
                EmoticonText.logError();
                return;
            }
            sendAck(message);
            NotificationCenter.getInstance().postNotification("ReceiveAgreeToFriendRequest", message);
            // Accepting a friend request also adds the accepting sender to the Friends list on the
            // server.
            TeamListAdd friendAdd = new TeamListAdd();
            // FriendshipListener posts BuildFriendshipWithUser when the server replies.
            friendAdd.resultCallback = new FriendListAddListener(this);
            friendAdd.jsonRecvCallback = new FriendshipListener(this, message);
            friendAdd.listType = TeamListAdd.ListType.Friends;
            // The user added to the friends list is the sender of the acceptance.
            friendAdd.userId = message.getSenderUid();
            friendAdd.send();
            return;

        case IMSDKRejectToFriendRequest:
            if(message.isLocalFileExist())
            {
                sendAck(message);
                return;
            }
            if(!message.saveFile())
            {
                sendAck(message);
                EmoticonText.logError();
                return;
            }
            sendAck(message);
            NotificationCenter.getInstance().postNotification("ReceiveRejectToFriendRequest", message);
            return;

        case IMSDKBlacklist:
            if(message.isLocalFileExist())
            {
                sendAck(message);
                return;
            }
            if(!message.saveFile())
            {
                sendAck(message);
                EmoticonText.logError();
                return;
            }
            sendAck(message);
            // The sender is dropped from recent contacts and from the friends list, and each list
            // is saved only when its removePath returns true.
            if(RecentContactManager.getInstance().removePath(message.senderId))
                RecentContactManager.getInstance().saveFile();
            if(FriendsListData.getInstance().removePath(message.senderId))
                FriendsListData.getInstance().saveFile();
            return;

        case IMSDKGroupNoticeBeAdded:
            if(message.isLocalFileExist())
            {
                sendAck(message);
                return;
            }
            if(!message.saveFile())
            {
                sendAck(message);
                EmoticonText.logError();
                return;
            }
            // This notice is only stored and acknowledged; no notification is posted for it.
            sendAck(message);
            return;

        case IMSDKGroupNoticeBeRemoved:
            if(message.isLocalFileExist())
            {
                sendAck(message);
                return;
            }
            if(!message.saveFile())
            {
                sendAck(message);
                EmoticonText.logError();
                return;
            }
            sendAck(message);
            // The owner removed the current user: the group leaves the list.
            if(ImSessionManager.getInstance().removeTeam(CodecUtils.parseHexLong(message.getConversationId())))
                ImSessionManager.getInstance().saveFile();
            NotificationCenter.getInstance().postNotification("RemovedFromGroup", message);
            return;

        case Custom:
            if(message.isLocalFileExist())
            {
                sendAck(message);
                return;
            }
            if(!message.saveFile())
            {
                sendAck(message);
                EmoticonText.logError();
                return;
            } else
            {
                sendAck(message);
                // Custom messages go into a separate custom history, and recordConversation is not
                // called, so recent contacts and unread counts stay unchanged.
                UserCustomMessageHistory history = MessageHistoryManager.getInstance().getCustomHistory(message.senderId);
                history.addReceived(message.msgId);
                history.timestamp = 1L + history.timestamp;
                history.saveFile();
                NotificationCenter.getInstance().postNotificationName(history.getNotificationKey());
                NotificationCenter.getInstance().postNotification("IMReceiveCustomMessage", message);
                return;
            }
        }
        // Any other message type: unexpected, but still stored and acknowledged
        EmoticonText.logError();
        if(message.isLocalFileExist())
        {
            sendAck(message);
            return;
        }
        // Unknown types still go through the store and acknowledge steps but post no notification.
        if(!message.saveFile())
        {
            sendAck(message);
            EmoticonText.logError();
            return;
        } else
        {
            sendAck(message);
            return;
        }
    }

    @Override
    public final void onMessage(JSONObject data)
    {
        // receiveCount is static and is incremented before the test, so heartbeat fires on the
        // 5th, 10th, 15th push and so on. Every push counts, whether or not the user is logged in.
        if(++receiveCount % 5 == 0)
            NotificationCenter.getInstance().postNotificationName("heartbeat");
        // Pushes that arrive while not logged in are dropped without being loaded, acknowledged or
        // stored.
        if(ImSessionManager.getInstance().getLoginStatus() == IMMyself.LoginStatus.Logined)
        {
            // The JSON goes to a MessageInfoLoadTask. When the task ends, MessageTaskDoneListener
            // checks the resulting message and only then calls dispatchMessage.
            MessageInfoLoadTask task = new MessageInfoLoadTask();
            task.failedListener = new MessageLoadFailListener(this);
            task.doneEndListener = new MessageTaskDoneListener(this, task);
            task.json = data;
            task.begin();
            return;
        } else
        {
            return;
        }
    }

    /**
     * Static, so the count is shared by all MessageReceiver instances.
     */
    private static int receiveCount = 0;

}
