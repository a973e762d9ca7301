package app.im.bridge;

import android.media.MediaPlayer;

/**
 * Finishes playback for AudioPlayer. It calls the caller's listener, then releases the player and
 * clears the state unless the listener has moved on to another playback or stopped.
 */
final class AudioCompletionHandler implements MediaPlayer.OnCompletionListener
{
    AudioCompletionHandler(AudioPlayer audioPlayer)
    {
        this.audioPlayer = audioPlayer;
    }

    @Override
    public final void onCompletion(MediaPlayer player)
    {
        // Ignores completions from a player that has already been replaced, so a newer playback is
        // not released.
        if (this.audioPlayer.player == player)
        {
            if (this.audioPlayer.completionListener != null)
                this.audioPlayer.completionListener.onCompletion(player);

            // A listener that started the next message or stopped has already released this
            // player, so only a player that is still current is released here.
            if (this.audioPlayer.player == player)
            {
                this.audioPlayer.player.release();
                this.audioPlayer.player = null;
                this.audioPlayer.completionListener = null;
            }
        }
    }

    private AudioPlayer audioPlayer;
}
