/*
 * Sends one user message in two steps: step 1 turns long text, audio or photo into bytes and
 * uploads them, and step 2 sends the message. Text over the inline limit is saved as a local file
 * entry and sent as a new file-text message that carries the file id. FileSendCallback renames the
 * local file to the uploaded id before step 2. onDone and onFailed record the final state (0 or
 * -1), save the message and post a notification under its key.
 */
package app.filecache;

import app.download.BaseAction;
import app.download2.FileUploader;
import app.emoji.panel.EmoticonText;
import app.audio2.AudioCache;
import app.audio2.AudioFile;
import app.image.ImageCache;
import app.image.ImageFile;
import app.im.bridge.ImSessionManager;
import app.im.bridge.RecordSendHandler;
import app.message.user.UserMessage;
import app.message.user.UserMessage.MessageType;
import app.message.user.UserMessageManager;
import app.storage.CodecUtils;
import app.storage.JsonFileModel;
import app.storage.NotificationCenter;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * 处理普通文本消息发送,自动存储为文件
 */
public final class FileMessageSender
        extends BaseAction {
    /**
     * Text of up to 400 characters is sent inline, and 401 or more goes through a file upload.
     * onDone uses the same test to tell whether savedMessage was built.
     */
    private static int MAX_INLINE_LENGTH = 400;

    public UserMessage message;
    /**
     * Message sent in step 2 when it is set: the file-text copy for long text, or the original
     * message itself for audio and photo, which FileSendCallback assigns.
     */
    UserMessage savedMessage;
    private byte[] content;

    public FileMessageSender() {
        maxRetryCount = 2;
    }

    @Override
    public final void runStep(int step) {
        if (step == 1) {
            switch (message.type) {
                case Normal:
                case Custom: {
                    // 保存到本地
                    if (message.rawContent.length() <= MAX_INLINE_LENGTH) {
                        retryNext();
                        return;
                    }
                    // create() receives the message text as its sourcePath argument, and the
                    // entry gets a fresh numeric fileId. create() can return null when no free
                    // name is found, and this line does not check for it.
                    LocalFileEntry entry = LocalFileManager.getInstance()
                            .create(message.rawContent);
                    entry.saveFile();

                    // 转码
                    try {
                        // The uploaded bytes are the Base64 form of the text held in sourcePath,
                        // encoded as UTF-8.
                        content = CodecUtils.base64Encode(entry.sourcePath)
                                .getBytes("UTF8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        failWithSdkError();
                        return;
                    }
                    // The copy keeps the peer and local id but takes the session user as sender,
                    // and Normal becomes NormalFileText while Custom becomes CustomFileText.
                    savedMessage = new UserMessage();
                    savedMessage.senderId = ImSessionManager.getInstance().getCachedName();
                    savedMessage.peerId = message.peerId;
                    savedMessage.localId = message.localId;
                    if (message.type == MessageType.Normal) {
                        savedMessage.type = MessageType.NormalFileText;
                    } else {
                        savedMessage.type = MessageType.CustomFileText;
                    }
                    // Holds the local numeric id for now, and FileSendCallback later sets the
                    // uploaded id through setFileId.
                    savedMessage.rawContent = entry.fileId;
                }
                break;
                case Audio: {
                    AudioFile audioFile = AudioCache.getInstance().getAudioFile(
                            message.getFileId());
                    // Audio must already be in memory: an empty buffer fails at once, with no read
                    // from disk.
                    if (audioFile.data == null || audioFile.data.length == 0) {
                        failWithSdkError();
                        return;
                    }
                    if (!audioFile.isLocalFileExist()) {
                        audioFile.saveFile();
                    }
                    content = audioFile.data;
                }
                break;
                case Photo: {
                    ImageFile imageFile = ImageCache.getInstance().getImageFile(
                            message.getFileId());
                    // A photo with no bytes in memory is loaded from its local file, and only a
                    // failed read aborts.
                    if (imageFile.data == null || imageFile.data.length == 0) {
                        if (!imageFile.readFromFile()) {
                            failWithSdkError();
                            return;
                        }
                    }
                    if (!imageFile.isLocalFileExist()) {
                        imageFile.saveFile();
                    }
                    content = imageFile.data;
                }
                break;
                // Other types upload nothing and call retryNext at once, as short text does.
                default:
                    retryNext();
                    return;
            }

            // 上传
            FileUploader upload = new FileUploader();
            // FileSendCallback gets this uploader so that it can read the uploaded fileId.
            upload.errorListener = new UploadStartCallback(this);
            upload.doneListener = new FileSendCallback(this, upload);
            upload.progressListener = new ActionProgressListener() {
                @Override
                public void onActionPartiallyDone(double progress) {
                    updateProgress(progress);
                }
            };
            upload.buffer = content;
            upload.begin();
        } else if (step == 2) {
            SingleMessageSendTask send = new SingleMessageSendTask();
            if (savedMessage != null) {
                send.message = savedMessage;
            } else {
                send.message = message;
            }
            send.doneEndListener = new ResendSuccessCallback(this);
            send.failedListener = new ResendFailureCallback(this);
            send.begin();
        }
    }

    @Override
    public final void onFailed(String reason) {
        // State -1 marks a failed send. The message is saved and a notification is posted under
        // its key.
        message.state = -1;
        message.saveFile();
        NotificationCenter.getInstance().postNotificationName(message.getKey());
    }

    @Override
    public final void begin() {
        if (message == null) {
            failWithSdkError();
            return;
        }

        super.begin();
        // State 1 is set once the action begins and must be persisted, or the action fails.
        message.state = 1;
        if (!message.saveFile()) {
            failWithSdkError();
        }
    }

    @Override
    public final void start() {
        // The message needs a type other than Unit, must not be flagged outgoing, needs a valid
        // peer id and a non-zero localId, and its sender must be the session user.
        if (message == null) {
            failWithSdkError();
            return;
        }
        if (message.type == null) {
            failWithSdkError();
            return;
        }
        if (message.type == MessageType.Unit) {
            failWithSdkError();
            return;
        }
        if (message.outgoing) {
            failWithSdkError();
            return;
        }
        if (!RecordSendHandler.checkUserId(message.peerId)) {
            failWithSdkError();
            return;
        }

        // A null text becomes empty, so the rawContent.length() calls in runStep and onDone do not
        // throw.
        if (message.rawContent == null) {
            message.rawContent = "";
        }
        // An invalid sender id is replaced by the session user's name, while a valid but different
        // sender still fails the next check.
        if (!RecordSendHandler.checkUserId(message.senderId)) {
            message.senderId = ImSessionManager.getInstance().getCachedName();
        }
        if (!message.senderId.equals(ImSessionManager.getInstance().getCachedName())) {
            failWithSdkError();
            return;
        }
        if (message.localId == 0) {
            failWithSdkError();
            return;
        }
    }

    @Override
    public final void onDone() {
        // For long text only, the file-text copy is marked sent (0) and saved, and its msgId and
        // sendTime are copied onto the original.
        if (message.rawContent.length() > MAX_INLINE_LENGTH) {
            savedMessage.state = 0;
            savedMessage.saveFile();
            message.msgId = savedMessage.msgId;
            message.sendTime = savedMessage.sendTime;
        }

        UserMessageManager.getInstance().moveToSent(message);

        // State 0 marks the message as sent. It is set only after the move to the sent map.
        message.state = 0;
        message.saveFile();
        NotificationCenter.getInstance().postNotificationName(message.getKey());
    }

    /**
     * Record for one long text, kept as a JSON file in IFT under the MD5 hex of fileId, with a
     * decrypted copy named fileId in IMFileText.
     */
    static final class LocalFileEntry
            extends JsonFileModel {
        public String fileId;
        public String sourcePath;

        public LocalFileEntry() {
            setDirectory("IFT", 0);
            setDecryptedDirectory("IMFileText", 0);
        }

        @Override
        public final boolean generateLocalFullPath() {
            // An empty fileId yields no path, and a null one throws at length().
            if (fileId.length() == 0) {
                return false;
            }
            mLocalFileName = CodecUtils.md5HexOfString(fileId);
            mDecryptedLocalFileName = fileId;
            return true;
        }
    }

    static class LocalFileManager {
        private static volatile LocalFileManager instance;

        public static LocalFileManager getInstance() {
            if (instance == null) {
                synchronized (LocalFileManager.class) {
                    if (instance == null) {
                        instance = new LocalFileManager();
                    }
                }
            }
            return instance;
        }

        private HashMap<String, LocalFileEntry> entries;

        private LocalFileManager() {
            entries = new HashMap<String, FileMessageSender.LocalFileEntry>();
        }

        /**
         * Returns the cached entry, or on a miss builds one, loads it from its file and caches it
         * whether or not the load succeeds.
         */
        public final LocalFileEntry getOrCreate(String fileId) {
            LocalFileEntry entry = entries.get(fileId);
            if (entry != null) {
                if (!(entry instanceof LocalFileEntry)) {
                    EmoticonText.logError();
                    return null;
                }
            } else {
                entry = new LocalFileEntry();
                entry.fileId = fileId;
                entry.readFromFile();
                entries.put(fileId, entry);
            }
            return entry;
        }

        public final void rename(String oldKey, String newKey) {
            LocalFileEntry old = entries.get(oldKey);
            if (old != null) {
                // oldKey stays mapped to null, so a later getOrCreate(oldKey) reloads from disk.
                entries.put(oldKey, null);
                entries.put(newKey, old);
            }
        }

        public final LocalFileEntry create(String sourcePath) {
            LocalFileEntry ret = new LocalFileEntry();
            // 如果重复多次,一个天文数字
            int count = 100 * 1000 * 1000;
            // Picks the first id from "0" upward that has no local file, and logs and returns null
            // if all 100,000,000 ids are taken. The entry is cached here but not saved, so the
            // caller must save it.
            for (int i = 0; i < count; ++i) {
                ret.fileId = String.valueOf(i);
                if (!ret.isLocalFileExist()) {
                    break;
                }
            }
            if (ret.isLocalFileExist()) {
                EmoticonText.logError();
                return null;
            }
            ret.sourcePath = sourcePath;
            entries.put(ret.fileId, ret);
            return ret;
        }
    }
}
