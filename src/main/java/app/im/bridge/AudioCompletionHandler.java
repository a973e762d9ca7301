package app.im.bridge;

import android.media.MediaPlayer;

/**
 * Finishes playback for AudioPlayer. It calls the caller's listener, then releases the player and
 * clears the state.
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
                this.audioPlayer.completionListener.onCompletion(this.audioPlayer.player);

            this.audioPlayer.player.release();
            this.audioPlayer.player = null;
            this.audioPlayer.completionListener = null;
        }
    }

    private AudioPlayer audioPlayer;
}
