package app.im.bridge;

import android.media.MediaPlayer;

/**
 * Starts playback for AudioPlayer once the player is prepared.
 */
final class AudioPreparedHandler implements MediaPlayer.OnPreparedListener
{
    /**
     * It holds the AudioPlayer rather than the player, so the current player can be compared once
     * preparation ends.
     */
    AudioPreparedHandler(AudioPlayer audioPlayer)
    {
        this.audioPlayer = audioPlayer;
    }

    @Override
    public final void onPrepared(MediaPlayer player)
    {
        // Ignores a player that has already been replaced.
        if (this.audioPlayer.player == player)
            player.start();
    }

    private AudioPlayer audioPlayer;
}
