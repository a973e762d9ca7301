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

/**
 * Push handler for one-to-one user messages; loads each push and routes it by message type.
 */
public final class MessageReceiver extends PushHandler
{

    public MessageReceiver()
    {
        commandId = CommandId.IM_PUSH_CMD_IM_USER_MSG.getValue();
    }

    /**
     * Sends a received acknowledgement. Messages with no id, no sender uid, or raw content over 400
     * characters are not acknowledged.
     */
    static void validateMessage(UserMessage usermessage)
    {
        if(usermessage == null)
            EmoticonText.logError();
        else
        if(usermessage.msgId == 0L)
            EmoticonText.logError();
        else
        if(usermessage.getSenderUid() == 0L)
            EmoticonText.logError();
        else
        if(usermessage.rawContent.length() <= 400)
        {
            UserMsgReceivedCmd usermsgreceivedcmd = new UserMsgReceivedCmd();
            usermsgreceivedcmd.msgId = usermessage.msgId;
            usermsgreceivedcmd.uid = usermessage.getSenderUid();
            usermsgreceivedcmd.send();
        }
    }

    /**
     * Adds the message to the sender's chat history and recent contacts. Skipped for invalid
     * sender ids, messages not marked received (outgoing false), or a zero msgId.
     */
    static void recordConversation(UserMessage usermessage)
    {
        if(!RecordSendHandler.checkUserId(usermessage.senderId))
            EmoticonText.logError();
        else
        if(!usermessage.outgoing)
            EmoticonText.logError();
        else
        if(usermessage.msgId == 0L)
        {
            EmoticonText.logError();
        } else
        {
            UserChatMessageHistory userchatmessagehistory = MessageHistoryManager.getInstance().getChatHistory(usermessage.senderId);
            StringBuilder s = new StringBuilder("R_");
            long l = usermessage.msgId;
            // History keys are "R_" plus msgId, newest first; e.g. msgId 42 gives "R_42" at index
            // 0.
            userchatmessagehistory.items.add(0, s.append(l).toString());
            // timestamp is bumped on every change so observers can detect that the history moved.
            userchatmessagehistory.timestamp++;
            userchatmessagehistory.unreadCount++;
            userchatmessagehistory.saveFile();
            NotificationCenter.getInstance().postNotificationName(userchatmessagehistory.getNotificationKey());
            RecentContactManager.getInstance().addPathFirst(usermessage.senderId);
            RecentContactManager.getInstance().saveFile();
            NotificationCenter notificationcenter = NotificationCenter.getInstance();
            // This getInstance() result is discarded; the change event name comes from a static
            // method.
            RecentContactManager.getInstance();
            notificationcenter.postNotificationName(RecentContactManager.getChangeEventName());
        }
    }

    /**
     * Routes a validated message by type. For every type, a message already on disk is only
     * acknowledged again, never stored or announced twice.
     */
    void dispatchMessage(UserMessage usermessage)
    {
        switch(usermessage.type)
        {
        case Photo:
            // A photo with empty raw content has no file id to download, so it is dropped without
            // an acknowledgement.
            if(usermessage.rawContent.length() == 0)
            {
                EmoticonText.logError();
                return;
            }
            if(usermessage.isLocalFileExist())
            {
                validateMessage(usermessage);
                return;
            }
            if(!RecordSendHandler.checkFileId(usermessage.getFileId()))
            {
                EmoticonText.logError();
                return;
            } else
            {
                ImageFile imagefile = ImageCache.getInstance().getImageFile(usermessage.getFileId());
                // A cached image is announced right away. Otherwise the message is announced first
                // and the bitmap follows through progress and done listeners.
                if(imagefile.isLocalFileExist())
                {
                    validateMessage(usermessage);
                    usermessage.saveFile();
                    recordConversation(usermessage);
                    NotificationCenter.getInstance().postNotification("IMReceiveBitmapMessage", usermessage);
                    return;
                } else
                {
                    validateMessage(usermessage);
                    usermessage.saveFile();
                    recordConversation(usermessage);
                    FileDownloader filedownloader = new FileDownloader();
                    filedownloader.fileId = usermessage.getFileId();
                    NotificationCenter.getInstance().postNotification("IMReceiveBitmapMessage", usermessage);
                    filedownloader.progressListener = new BitmapProgressListener(this, usermessage);
                    filedownloader.doneEndListener = new BitmapDownloadListener(this, imagefile, usermessage, filedownloader);
                    filedownloader.begin();
                    return;
                }
            }

        case Audio:
            // An invalid audio file id is still acknowledged so the push is not delivered again.
            if(!RecordSendHandler.checkFileId(usermessage.getFileId()))
            {
                EmoticonText.logError();
                validateMessage(usermessage);
                return;
            }
            if(usermessage.isLocalFileExist())
            {
                validateMessage(usermessage);
                return;
            }
            AudioFile audiofile = AudioCache.getInstance().getAudioFile(usermessage.getFileId());
            if(audiofile.isLocalFileExist())
            {
                validateMessage(usermessage);
                usermessage.saveFile();
                recordConversation(usermessage);
                NotificationCenter.getInstance().postNotification("IMReceiveAudio", usermessage);
                return;
            } else
            {
                // The audio message is saved and announced only after the download completes, in
                // AudioDownloadListener.
                FileDownloader filedownloader = new FileDownloader();
                filedownloader.failedListener = new AudioDownloadFailListener(this);
                filedownloader.doneEndListener = new AudioDownloadListener(this, usermessage, audiofile, filedownloader);
                filedownloader.fileId = usermessage.getFileId();
                filedownloader.begin();
                return;
            }

        case Normal:
            if(usermessage.isLocalFileExist())
            {
                validateMessage(usermessage);
                return;
            }
            validateMessage(usermessage);
            usermessage.saveFile();
            recordConversation(usermessage);
            NotificationCenter.getInstance().postNotification("IMReceiveText", usermessage);
            return;

        case NormalFileText:
        case CustomFileText:
            // Long text travels as an uploaded file; it is announced once the download is done.
            if(usermessage.isLocalFileExist())
            {
                validateMessage(usermessage);
                return;
            }
            if(!RecordSendHandler.checkFileId(usermessage.getFileId()))
            {
                EmoticonText.logError();
                return;
            }
            FileDownloader textdownloader = new FileDownloader();
            textdownloader.fileId = usermessage.getFileId();
            textdownloader.doneEndListener = new TextDownloadListener(usermessage, textdownloader);
            textdownloader.begin();
            return;

        case IMSDKFriendRequest:
            if(usermessage.isLocalFileExist())
            {
                validateMessage(usermessage);
                return;
            }
            // A failed save is still acknowledged and the error logged; the notification is then
            // skipped.
            if(!usermessage.saveFile())
            {
                validateMessage(usermessage);
                EmoticonText.logError();
                return;
            }
            validateMessage(usermessage);
            NotificationCenter.getInstance().postNotification("ReceiveFriendRequest", usermessage);
            return;

        case IMSDKAgreeToFriendRequest:
            if(usermessage.isLocalFileExist())
            {
                validateMessage(usermessage);
                return;
            }
            if(!usermessage.saveFile())
            {
                validateMessage(usermessage);
                EmoticonText.logError();
                return;
            }
            validateMessage(usermessage);
            NotificationCenter.getInstance().postNotification("ReceiveAgreeToFriendRequest", usermessage);
            // Accepting a friend request also adds the accepting sender to the Friends list on the
            // server.
            TeamListAdd teamlistadd = new TeamListAdd();
            teamlistadd.resultCallback = new FriendListAddListener(this);
            teamlistadd.jsonRecvCallback = new FriendshipListener(this, usermessage);
            teamlistadd.listType = TeamListAdd.ListType.Friends;
            teamlistadd.userId = usermessage.getSenderUid();
            teamlistadd.send();
            return;

        case IMSDKRejectToFriendRequest:
            if(usermessage.isLocalFileExist())
            {
                validateMessage(usermessage);
                return;
            }
            if(!usermessage.saveFile())
            {
                validateMessage(usermessage);
                EmoticonText.logError();
                return;
            }
            validateMessage(usermessage);
            NotificationCenter.getInstance().postNotification("ReceiveRejectToFriendRequest", usermessage);
            return;

        case IMSDKBlacklist:
            if(usermessage.isLocalFileExist())
            {
                validateMessage(usermessage);
                return;
            }
            if(!usermessage.saveFile())
            {
                validateMessage(usermessage);
                EmoticonText.logError();
                return;
            }
            validateMessage(usermessage);
            // Each store is saved only if its remove call returned true, avoiding needless writes.
            if(RecentContactManager.getInstance().removePath(usermessage.senderId))
                RecentContactManager.getInstance().saveFile();
            if(FriendsListData.getInstance().removePath(usermessage.senderId))
                FriendsListData.getInstance().saveFile();
            return;

        case IMSDKGroupNoticeBeAdded:
            if(usermessage.isLocalFileExist())
            {
                validateMessage(usermessage);
                return;
            }
            if(!usermessage.saveFile())
            {
                validateMessage(usermessage);
                EmoticonText.logError();
                return;
            }
            validateMessage(usermessage);
            return;

        case IMSDKGroupNoticeBeRemoved:
            if(usermessage.isLocalFileExist())
            {
                validateMessage(usermessage);
                return;
            }
            if(!usermessage.saveFile())
            {
                validateMessage(usermessage);
                EmoticonText.logError();
                return;
            }
            validateMessage(usermessage);
            // The owner removed the current user: the group leaves the list.
            if(ImSessionManager.getInstance().removeFriend(CodecUtils.parseHexLong(usermessage.getConversationId())))
                ImSessionManager.getInstance().saveFile();
            NotificationCenter.getInstance().postNotification("RemovedFromGroup", usermessage);
            return;

        case Custom:
            if(usermessage.isLocalFileExist())
            {
                validateMessage(usermessage);
                return;
            }
            if(!usermessage.saveFile())
            {
                validateMessage(usermessage);
                EmoticonText.logError();
                return;
            } else
            {
                validateMessage(usermessage);
                UserCustomMessageHistory usercustommessagehistory = MessageHistoryManager.getInstance().getCustomHistory(usermessage.senderId);
                usercustommessagehistory.addReceived(usermessage.msgId);
                // Same counter bump as for chat history, for the custom message history.
                usercustommessagehistory.timestamp = 1L + usercustommessagehistory.timestamp;
                usercustommessagehistory.saveFile();
                NotificationCenter.getInstance().postNotificationName(usercustommessagehistory.getNotificationKey());
                NotificationCenter.getInstance().postNotification("IMReceiveCustomMessage", usermessage);
                return;
            }
        }
        // Any other message type: unexpected, but still stored and acknowledged
        EmoticonText.logError();
        if(usermessage.isLocalFileExist())
        {
            validateMessage(usermessage);
            return;
        }
        if(!usermessage.saveFile())
        {
            validateMessage(usermessage);
            EmoticonText.logError();
            return;
        } else
        {
            validateMessage(usermessage);
            return;
        }
    }

    @Override
    public final void onMessage(JSONObject jsonobject)
    {
        // Every fifth push also posts a heartbeat; the counter is static, so it is shared by all
        // receivers.
        if(++receiveCount % 5 == 0)
            NotificationCenter.getInstance().postNotificationName("heartbeat");
        // Pushes that arrive while not logged in are dropped without loading or acknowledging
        // them.
        if(ImSessionManager.getInstance().getLoginStatus() == IMMyself.LoginStatus.Logined)
        {
            MessageInfoLoadTask messageinfoloadtask = new MessageInfoLoadTask();
            messageinfoloadtask.failedListener = new MessageLoadFailListener(this);
            messageinfoloadtask.doneEndListener = new MessageTaskDoneListener(this, messageinfoloadtask);
            messageinfoloadtask.json = jsonobject;
            messageinfoloadtask.begin();
            return;
        } else
        {
            return;
        }
    }

    private static int receiveCount = 0;

}
