/*
 * Plays the audio of one chat message at a time through a single shared MediaPlayer. play() checks
 * that the message is a user or team audio message with a cached local file, replaces any current
 * player and starts asynchronous preparation. stop() and AudioCompletionHandler release the player
 * and clear the listener. The player and listener fields are shared with AudioCompletionHandler,
 * which acts only when the player it was given is still the current one.
 */
package app.im.bridge;

import app.audio2.AudioCache;
import app.audio2.AudioFile;
import app.emoji.panel.EmoticonText;
import app.message.base.BaseMessage;
import app.message.user.UserMessage;
import am.b.d.team.TeamMessage;

import android.media.MediaPlayer;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class AudioPlayer
{
    private AudioPlayer()
    {
    }

    /**
     * Reads durationInMilliSeconds from the message's JSON and rounds it down to whole seconds.
     * Wrong message types and empty content give 0, while an unreadable field counts as 0 ms and
     * so gives 1.
     */
    private static long getDurationSeconds(BaseMessage message)
    {
        long duration = 0;

        if (message instanceof UserMessage)
        {
            UserMessage msg = (UserMessage)message;
            if (msg.type != UserMessage.MessageType.Audio)
            {
                EmoticonText.logError();
                return duration;
            }
        }
        else if (message instanceof TeamMessage)
        {
            TeamMessage msg = (TeamMessage)message;
            if (msg.type != TeamMessage.MessageType.Audio)
            {
                EmoticonText.logError();
                return duration;
            }
        }
        else
        {
            EmoticonText.logError();
            return duration;
        }

        if (message.rawContent == null || message.rawContent.length() == 0)
        {
            EmoticonText.logError();
            return duration;
        }


        long durationInMilliseconds = 0L;

        try
        {
            JSONObject jsonObject = message.getJsonContent();
            durationInMilliseconds = jsonObject.getLong("durationInMilliSeconds");
        }
        catch (JSONException e)
        {
            durationInMilliseconds = 0L;
            e.printStackTrace();
            EmoticonText.logError();
        }

        // Whole seconds, at least one
        duration = durationInMilliseconds / 1000L;
        // For example 2500 ms gives 2, while 400 ms gives 0 and is raised to 1.
        if (duration == 0L)
            duration = 1;

        return duration;
    }

    /**
     * Uses double-checked locking; the volatile field lets the unlocked first check see only a
     * fully built instance.
     */
    public static AudioPlayer getInstance()
    {
        if (instance == null)
        {
            synchronized (AudioPlayer.class)
            {
                if (instance == null)
                    instance = new AudioPlayer();
            }
        }

        return instance;
    }

    public final void stop()
    {
        if (player != null)
        {
            // stop() throws IllegalStateException in some player states; it is ignored so that
            // release and the field reset still run.
            try
            {
                player.stop();
            }
            catch (IllegalStateException e)
            {
            }

            player.release();
            // With player null, a late completion event fails AudioCompletionHandler's identity
            // check, so the cleared listener is never called.
            player = null;
            completionListener = null;
        }
    }

    /**
     * True means preparation has started, not that sound has played. Checks that fail return false
     * before the current player is touched, so an earlier playback keeps going.
     */
    public final boolean play(BaseMessage message, MediaPlayer.OnCompletionListener completionListener)
    {
        if (message instanceof UserMessage)
        {
            UserMessage msg = (UserMessage)message;
            if (msg.type != UserMessage.MessageType.Audio)
            {
                EmoticonText.logError();
                return false;
            }
        }
        else if (message instanceof TeamMessage)
        {
            TeamMessage msg = (TeamMessage)message;
            if (msg.type != TeamMessage.MessageType.Audio)
            {
                EmoticonText.logError();
                return false;
            }
        }
        else
        {
            EmoticonText.logError();
            return false;
        }

        String fileId = message.getFileId();
        if (!RecordSendHandler.checkFileId(fileId))
        {
            EmoticonText.logError();
            return false;
        }

        // The entry must exist, hold non-empty data and have its local file present before any
        // player is made.
        this.pendingEntry = AudioCache.getInstance().getAudioFile(fileId);
        if (this.pendingEntry == null)
        {
            EmoticonText.logError();
            return false;
        }

        if (this.pendingEntry.data == null)
        {
            EmoticonText.logError();
            return false;
        }

        if (!this.pendingEntry.isLocalFileExist())
        {
            EmoticonText.logError();
            return false;
        }
        else if (this.pendingEntry.data.length == 0)
        {
            EmoticonText.logError();
            return false;
        }

        // The previous playback is stopped and released first; its listener is overwritten below
        // without being called.
        if (this.player != null)
        {
            try
            {
                this.player.stop();
            }
            catch (IllegalStateException e)
            {
            }

            this.player.release();
            this.player = null;
        }

        this.player = new MediaPlayer();
        this.completionListener = completionListener;

        // The handler holds this object, not the player, so when it fires it compares against
        // whatever player is current then.
        this.player.setOnCompletionListener(new AudioCompletionHandler(this));
        this.player.setOnPreparedListener(new AudioPreparedHandler(this));

        try
        {

            this.player.setDataSource(this.pendingEntry.getLocalFullPath());
            this.player.prepareAsync();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
            EmoticonText.logError();
            this.player.release();
            this.player = null;
            this.completionListener = null;

            return false;
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
            EmoticonText.logError();
            this.player.release();
            this.player = null;
            this.completionListener = null;

            return false;
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
            EmoticonText.logError();
            this.player.release();
            this.player = null;
            this.completionListener = null;

            return false;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            EmoticonText.logError();
            this.player.release();
            this.player = null;
            this.completionListener = null;

            return false;
        }

        return true;
    }

    /**
     * Package-private so AudioCompletionHandler can compare, release and clear it; null when idle.
     */
    MediaPlayer player;
    MediaPlayer.OnCompletionListener completionListener;
    private AudioFile pendingEntry;
    private static volatile AudioPlayer instance;
}
