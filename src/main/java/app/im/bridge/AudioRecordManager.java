/*
 * Records a voice clip from the microphone into a cached AMR-NB file and, when asked, turns it
 * into an audio message for one user or one group. The singleton manager keeps a list of
 * RecordTask objects. A start call stops any leftover tasks without sending and adds one new task,
 * and stopRecord ends that task. Each task owns its MediaRecorder and two runnables posted on the
 * app handler: VolumeSampler reports volume and counts duration while recording, and
 * FileReadyPoller waits for the file after a stop and then calls sendRecord. Sending saves the
 * message, chat history and recent list, then hands the message to a file sender whose listeners
 * report through RecordListener.
 */
package app.im.bridge;

import app.core.AppContext;
import app.storage.CodecUtils;
import app.storage.NotificationCenter;
import app.audio2.AudioCache;
import app.audio2.AudioFile;
import im.team.history.HistoryManager;
import im.team.history.TeamChatHistory;
import im.team.recent.RecentGroups;
import am.b.d.team.TeamMessage;
import am.b.d.team.TeamMessageManager;
import app.message.user.UserMessage;
import app.message.user.UserMessageManager;
import am.b.d.usermsg.MessageHistoryManager;
import am.b.d.usermsg.RecentContactManager;
import am.b.d.usermsg.UserChatMessageHistory;
import app.filecache.FileMessageSendTask;
import app.filecache.FileMessageSender;
import app.emoji.panel.EmoticonText;

import android.media.MediaRecorder;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class AudioRecordManager
{
    /**
     * volatile makes the double-checked lookup in getInstance see a fully built manager from any
     * thread.
     */
    private static volatile AudioRecordManager instance;
    /**
     * Each start method clears the list and adds at most one task, so after a start it holds zero
     * or one task; stopRecord still copes with extras by stopping all but the newest. The list has
     * no locking of its own.
     */
    private ArrayList<RecordTask> tasks;

    private AudioRecordManager()
    {
        this.tasks = new ArrayList<RecordTask>();
    }

    /**
     * @desc 获取该类的唯一实例
     */
    public static AudioRecordManager getInstance()
    {
        // The first null check skips locking once the instance exists; the second, under the class
        // lock, keeps two threads that both saw null from building two managers.
        if (instance == null)
        {
            synchronized (AudioRecordManager.class)
            {
                if (instance == null)
                {
                    instance = new AudioRecordManager();
                }
            }
        }
        return instance;
    }

    /**
     * @desc 开始向用户发送录音
     */
    public final boolean startUserRecord(String id)
    {
        // Playback is stopped before recording starts, then every leftover task is stopped without
        // sending before the new one is created.
        AudioPlayer.getInstance().stop();

        if (tasks.size() > 0)
        {
            EmoticonText.logError();
            for (RecordTask task : tasks)
            {
                // shouldSend false with a null listener only stops and releases the recorder; the
                // leftover clip is not sent and no callback fires.
                task.stopRecording(false, 0, null, 0);
            }
        }
        tasks.clear();

        // 加入异步记录列表
        long createdAt = System.currentTimeMillis() / 1000;
        // The task is created before validation; if startUserRecording fails it is dropped and the
        // list stays empty, so a later stopRecord returns false.
        RecordTask task = new RecordTask(createdAt);

        // 用户 行为
        if (!task.startUserRecording(id))
        {
            EmoticonText.logError();
            return false;
        }

        // Only a task whose recorder started is kept for stopRecord to find.
        tasks.add(task);
        return true;
    }

    /** The file the newest recording is written to; null when nothing is recorded. */
    public final String getRecordingPath()
    {
        // Takes the last task in the list, which the start methods leave as the only one.
        return tasks.isEmpty() ? null : tasks.get(tasks.size() - 1).audioFile.getLocalFullPath();
    }

    /**
     * @desc 停止录音
     */
    public final boolean stopRecord(boolean shouldSend, long timeoutSeconds,
            final RecordListener listener, long recordTime)
    {
        // 过度任务 行为
        if (tasks.size() > 1)
        {
            // Older tasks are stopped without sending and removed from the front until only the
            // newest is left, which is then stopped with the caller's arguments.
            EmoticonText.logError();
            for (int i = 0; i < tasks.size() - 1; i++)
            {
                RecordTask task = tasks.get(i);
                if (!(task instanceof RecordTask))
                {
                    EmoticonText.logError();
                    return false;
                }
                task.stopRecording(false, 0, null, 0);
            }

            while (tasks.size() > 1)
            {
                tasks.remove(0);
            }
        }

        // 异常 行为
        if (tasks.size() != 1)
        {
            // Zero tasks, as after a failed start or a second stop, returns false without calling
            // the listener.
            EmoticonText.logError();
            return false;
        }

        boolean success = true;
        RecordTask task = tasks.get(0);
        if (!(task instanceof RecordTask))
        {
            EmoticonText.logError();
            success = false;
        }
        else
        {
            // true here means the recorder stopped; with shouldSend the message is only queued,
            // since the file check and send run later on the handler and report through listener.
            // A timeoutSeconds of 0 or less keeps the task's 10 second default.
            success = task.stopRecording(shouldSend, timeoutSeconds, listener,
                    recordTime);
            // The list is cleared whatever stopRecording returned, so this task is not stopped
            // again by a later call.
            tasks.clear();
        }
        return success;
    }

    /**
     * @group 群组
     * @desc 开始向群组发送录音
     */
    public final boolean startGroupRecord(String id)
    {
        // Same sequence as startUserRecord, except the task is validated and started against a
        // group ID.
        AudioPlayer.getInstance().stop();

        if (tasks.size() > 0)
        {
            EmoticonText.logError();
            for (RecordTask task : tasks)
            {
                task.stopRecording(false, 0, null, 0);
            }
        }
        tasks.clear();

        // 加入异步记录列表
        long createdAt = System.currentTimeMillis() / 1000;
        RecordTask task = new RecordTask(createdAt);

        // 群组 行为
        if (!task.startGroupRecording(id))
        {
            EmoticonText.logError();
            return false;
        }

        tasks.add(task);
        return true;
    }

    /**
     * onRecordSuccess fires when a clip is kept without sending or when its send has begun;
     * FileReadyPoller reports a file that never became readable as onRecordFailure("Timeout");
     * RecordSendHandler calls onSendSuccess when a user-message send completes.
     */
    public interface RecordListener
    {
        public void onRecordSuccess();

        public void onRecordFailure(String message);

        public void onSendSuccess();

        public void onSendFailure(String message);
    }

    /**
     * One recording and its send. The task moves from recording (recorder set) to stopped
     * (recorder null), then, when sending, to sending and finally finished; the sending and
     * finished flags keep sendRecord and the done handler from acting twice.
     */
    final static class RecordTask
    {
        private long createdAt;
        /**
         * Cache file the recorder writes; its fileName becomes the message's fileID.
         */
        AudioFile audioFile;
        MediaRecorder recorder;
        /**
         * True from the moment a send begins until the done handler runs.
         */
        boolean sending;
        /**
         * Set when the clip is kept without sending or once a send completes; sendRecord returns
         * early after that.
         */
        boolean finished;
        /**
         * Failed readiness checks so far, compared by FileReadyPoller against a limit derived from
         * timeoutSeconds.
         */
        int pollCount;
        long timeoutSeconds;
        /**
         * Only one of userId and groupId is set, by whichever start method was used; sendRecord
         * tries userId first.
         */
        String userId;
        String groupId;
        /**
         * Grows by 200 on each VolumeSampler tick while the recorder exists, so it counts ticks,
         * e.g. 15 ticks give 3000 ms.
         */
        long durationMs;
        /**
         * Taken from stopRecording's last argument; used as the key to fetch the message and as
         * the sender's startTime.
         */
        long recordTime;
        boolean shouldSend;
        RecordListener listener;

        /**
         * Posted 300 ms after a stop that sends, and re-posted by itself while the file is not
         * ready.
         */
        Runnable checkFileTask;
        /**
         * Posted 200 ms after a start and re-posted every 200 ms while the recorder exists.
         */
        Runnable volumeTask;

        public RecordTask(long createdAt)
        {
            // timeoutSeconds is both the send timeout and the basis for the file-ready
            // poll limit in FileReadyPoller.
            this.timeoutSeconds = 10; // 发送超时, 秒
            this.finished = false;
            this.sending = false;
            // Both runnables hold this task and read its fields directly.
            this.checkFileTask = new FileReadyPoller(this);
            this.volumeTask = new VolumeSampler(this);
        }

        /**
         * Builds and starts a MediaRecorder only if the task has a valid user or group ID and no
         * recorder yet, returning false otherwise. The calls follow MediaRecorder's required
         * order: source, output format, encoder, output file, then prepare and start.
         */
        private boolean startRecorder()
        {
            boolean result = false;
            if (RecordSendHandler.checkUserId(userId)
                    || RecordSendHandler.checkGroupId(groupId))
            {
                if (recorder == null)
                {
                    // 构造 行为
                    recorder = new MediaRecorder();

                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

                    // 本地 行为
                    audioFile = AudioCache.getInstance().createAudioFile(null);
                    // A new file is taken from the cache for every recording.
                    recorder.setOutputFile(audioFile.getLocalFullPath());

                    // 代理 行为
                    recorder.setOnErrorListener(null);

                    // A start that fails at run time, as with a busy microphone, releases the
                    // recorder like a failed prepare.
                    try
                    {
                        recorder.prepare();
                        recorder.start();
                    }
                    catch (RuntimeException e)
                    {
                        e.printStackTrace();
                        EmoticonText.logError();
                        EmoticonText.writeLogFile(e.toString());

                        // After a failed prepare or start the recorder is released and nulled.
                        // stopRecording would then throw on recorder.stop(), catch it and return
                        // false.
                        recorder.release();
                        recorder = null;
                        return result;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        EmoticonText.logError();
                        EmoticonText.writeLogFile(e.toString());

                        // prepare can throw IOException; it is handled the same way, releasing and
                        // nulling the recorder and returning false.
                        recorder.release();
                        recorder = null;
                        return result;
                    }

                    result = true;
                }
                else
                {
                    // A second start on a task with a live recorder is refused.
                    EmoticonText.logError();
                }
            }
            else
            {
                EmoticonText.logError();
            }
            return result;
        }

        private boolean startUserRecording(String userId)
        {
            if (!RecordSendHandler.checkUserId(userId))
            {
                EmoticonText.logError();
                return false;
            }

            // The sampler is posted before the recorder exists; if the start fails, its first run
            // finds recorder null and does not re-post, so it ends on its own.
            AppContext.getHandler()
                    .postDelayed(this.volumeTask, (200/* 毫秒 */));

            // userId must be set before startRecorder, which checks it.
            this.userId = userId;
            return this.startRecorder();
        }

        /**
         * Same as startUserRecording, for a group ID.
         */
        private boolean startGroupRecording(String groupId)
        {
            if (!RecordSendHandler.checkGroupId(groupId))
            {
                EmoticonText.logError();
                return false;
            }

            AppContext.getHandler()
                    .postDelayed(this.volumeTask, (200/* 毫秒 */));

            this.groupId = groupId;
            return this.startRecorder();
        }

        /**
         * Runs once the file is readable. It returns without sending if a send is under way or
         * done, or if the stop asked not to send.
         */
        void sendRecord()
        {
            if (sending || finished)
            {
                EmoticonText.logError();
                return;
            }

            if (!shouldSend)
            {
                EmoticonText.logError();
                return;
            }

            if (RecordSendHandler.checkUserId(userId))
            {
                // Content is a JSON string with the cache file name, the sampled duration in ms
                // and the fixed format name; a JSONException only logs, keeping whatever fields
                // were already put.
                JSONObject content = new JSONObject();
                try
                {
                    content.put("fileID", audioFile.fileName);
                    content.put("durationInMilliSeconds", durationMs);
                    content.put("format", "AMR_NB");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    EmoticonText.logError();
                }

                // 消息 行为
                UserMessage message = UserMessageManager.getInstance()
                        .getMessageByPeer(userId, recordTime);
                // The message fetched by peer and recordTime is filled in and saved before its
                // localId is added to the history.
                message.peerId = userId;
                message.rawContent = content.toString();
                message.type = UserMessage.MessageType.Audio;
                message.saveFile();

                // 会话 行为
                UserChatMessageHistory history = MessageHistoryManager
                        .getInstance().getChatHistory(userId);
                // The history is saved, then its own notification key is posted.
                history.addLocal(message.localId);
                history.saveFile();
                NotificationCenter.getInstance().postNotificationName(
                        history.getNotificationKey());

                // 最近 行为
                RecentContactManager.getInstance().addPathFirst(userId);
                // The peer moves to the front of the recent contacts, which are saved and then
                // announced.
                RecentContactManager.getInstance().saveFile();
                NotificationCenter.getInstance().postNotificationName(
                        "IMMyRecentContactsDataChanged");

                // 推送 行为
                FileMessageSender task = new FileMessageSender();
                // RecordSendHandler completes the send and PhotoLoader takes the failure path;
                // both receive this task.
                task.doneEndListener = new RecordSendHandler(this, history,
                        message);
                task.failedListener = new PhotoLoader(this);

                // sending is set before begin() so a done callback that runs during begin()
                // already sees it; otherwise RecordSendHandler would log and skip the completion.
                sending = true;
                task.message = message;
                task.timeoutSeconds = timeoutSeconds;
                task.startTime = recordTime;
                task.begin();
            }
            else if (RecordSendHandler.checkGroupId(groupId))
            {
                JSONObject content = new JSONObject();
                try
                {
                    content.put("fileID", audioFile.fileName);
                    content.put("durationInMilliSeconds", durationMs);
                    content.put("format", "AMR_NB");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    EmoticonText.logError();
                }
                // 群组 行为
                long nGroupId = CodecUtils.parseHexLong(groupId);
                // Group IDs are hex text; a parsed value of 0 skips creating the team message.
                if (nGroupId == 0)
                {
                    EmoticonText.logError();
                }
                else
                {
                    // 消息 行为
                    TeamMessage message = TeamMessageManager.getInstance()
                            .getTeamMessage(nGroupId, recordTime);
                    message.teamId = nGroupId;
                    message.rawContent = content.toString();
                    message.type = TeamMessage.MessageType.Audio;
                    message.saveFile();

                    // 会话 行为
                    TeamChatHistory history = HistoryManager.getInstance()
                            .getChatHistory(nGroupId);
                    history.addMsgId(message.localId);
                    history.saveFile();
                    NotificationCenter.getInstance().postNotificationName(
                            history.getNotificationKey());

                    // 最近 行为
                    RecentGroups.getInstance().addGroupToFront(groupId);
                    RecentGroups.getInstance().saveFile();
                    NotificationCenter.getInstance().postNotificationName(
                            "IMMyRecentGroupsDataChanged");

                    // 推送 行为
                    FileMessageSendTask task = new FileMessageSendTask();
                    // SaveCompleteListener and SendFailListener take the same roles for a team
                    // message.
                    task.doneEndListener = new SaveCompleteListener(this, history,
                            message);
                    task.failedListener = new SendFailListener(this);

                    sending = true;
                    task.message = message;
                    task.timeoutSeconds = timeoutSeconds;
                    task.startTime = recordTime;
                    task.begin();
                }
            }
            else
            {
                EmoticonText.logError();
                return;
            }

            // onRecordSuccess here means the send has started, not that it finished; onSendSuccess
            // reports completion.
            if (listener != null)
            {
                listener.onRecordSuccess();
            }
        }

        /**
         * Performs the user branch of sendRecord without its sending, finished and shouldSend
         * checks and without calling onRecordSuccess.
         */
        private void sendToUser()
        {
            JSONObject content = new JSONObject();
            try
            {
                content.put("fileID", audioFile.fileName);
                content.put("durationInMilliSeconds", durationMs);
                content.put("format", "AMR_NB");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                EmoticonText.logError();
            }

            // 消息 行为
            UserMessage message = UserMessageManager.getInstance()
                    .getMessageByPeer(userId, recordTime);
            message.peerId = userId;
            message.rawContent = content.toString();
            message.type = UserMessage.MessageType.Audio;
            message.saveFile();

            // 会话 行为
            UserChatMessageHistory history = MessageHistoryManager.getInstance()
                    .getChatHistory(userId);
            history.addLocal(message.localId);
            history.saveFile();
            NotificationCenter.getInstance().postNotificationName(
                    history.getNotificationKey());

            // 最近 行为
            RecentContactManager.getInstance().addPathFirst(userId);
            RecentContactManager.getInstance().saveFile();
            NotificationCenter.getInstance().postNotificationName(
                    "IMMyRecentContactsDataChanged");

            // 推送 行为
            FileMessageSender task = new FileMessageSender();
            task.doneEndListener = new RecordSendHandler(this, history, message);
            task.failedListener = new PhotoLoader(this);
            sending = true;

            task.message = message;
            task.timeoutSeconds = timeoutSeconds;
            task.startTime = recordTime;
            task.begin();
        }

        /**
         * Performs the group branch of sendRecord without its checks and without calling
         * onRecordSuccess.
         */
        private void sendToGroup()
        {
            JSONObject content = new JSONObject();
            try
            {
                content.put("fileID", audioFile.fileName);
                content.put("durationInMilliSeconds", durationMs);
                content.put("format", "AMR_NB");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                EmoticonText.logError();
            }

            // 群组 行为
            long nGroupId = CodecUtils.parseHexLong(groupId);
            // Here a zero group ID returns before anything is saved or sent.
            if (nGroupId == 0)
            {
                EmoticonText.logError();
                return;
            }

            // 消息 行为
            TeamMessage message = TeamMessageManager.getInstance()
                    .getTeamMessage(nGroupId, recordTime);
            message.teamId = nGroupId;
            message.rawContent = content.toString();
            message.type = TeamMessage.MessageType.Audio;
            message.saveFile();

            // 会话 行为
            TeamChatHistory history = HistoryManager.getInstance()
                    .getChatHistory(nGroupId);
            history.addMsgId(message.localId);
            history.saveFile();
            NotificationCenter.getInstance().postNotificationName(
                    history.getNotificationKey());

            // 最近 行为
            RecentGroups.getInstance().addGroupToFront(groupId);
            RecentGroups.getInstance().saveFile();
            NotificationCenter.getInstance().postNotificationName(
                    "IMMyRecentGroupsDataChanged");

            // 推送 行为
            FileMessageSendTask task = new FileMessageSendTask();
            task.doneEndListener = new SaveCompleteListener(this, history,
                    message);
            task.failedListener = new SendFailListener(this);

            sending = true;
            task.message = message;
            task.timeoutSeconds = timeoutSeconds;
            task.startTime = recordTime;
            task.begin();
        }

        /**
         * Stops the recorder and either finishes the task or schedules the file check that leads
         * to sendRecord. Returns false if the file does not exist yet or stop() throws.
         */
        public final boolean stopRecording(boolean shouldSend,
                long timeoutSeconds, RecordListener listener, long startTime)
        {
            // recordTime and listener are stored even when the method later returns false.
            this.recordTime = startTime;
            this.listener = listener;

            // A timeout of 0 or less keeps the current value, 10 seconds unless changed.
            if (timeoutSeconds > 0)
            {
                this.timeoutSeconds = timeoutSeconds;
            }

            // 异常 行为
            if (!audioFile.isLocalFileExist())
            {
                EmoticonText.logError();
                return false;
            }

            // 停止 行为
            this.shouldSend = shouldSend;
            try
            {
                // After stop() the recorder is released and nulled, which also ends
                // VolumeSampler's re-posting.
                recorder.stop();
                recorder.release();
                recorder = null;

                // Without sending, the task is finished at once and onRecordSuccess is the only
                // callback.
                if (!this.shouldSend)
                {
                    finished = true;
                    if (this.listener != null)
                    {
                        this.listener.onRecordSuccess();
                    }
                    return true;
                }

                // The first readiness check runs 300 ms later; FileReadyPoller keeps re-posting
                // until the file reads or the limit is passed.
                AppContext.getHandler()
                        .postDelayed(this.checkFileTask,
                                (300/* 毫秒 */));
            }
            catch (Exception e)
            {
                // stop() throws when a recording is too short to hold any audio: the recorder is
                // still released, and the failure is reported to the caller.
                e.printStackTrace();
                EmoticonText.logError();
                // recorder may already be null when stop() failed on a null recorder, leaving
                // nothing to release.
                if (recorder != null)
                {
                    recorder.release();
                    recorder = null;
                }
                return false;
            }
            return true;
        }
    }
}
