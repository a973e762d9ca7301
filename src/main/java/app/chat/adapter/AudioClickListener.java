/*
 * A click first stops whatever plays, through onCompletion, then starts the row's file unless that
 * file was already playing, so a second click on the playing row only stops it. The MediaPlayer is
 * static and shared by every listener, while the adapter holds the playing key and animation.
 */
package app.chat.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;

import app.emoji.panel.EmoticonText;

/**
 * Plays or stops the voice file of a row. One file plays at a time: the adapter keeps its path in
 * playingAudioKey and its animation in audioAnimation.
 */
final class AudioClickListener implements View.OnClickListener, MediaPlayer.OnCompletionListener {

    private static MediaPlayer player;
    private final ChatAdapter adapter;
    private final String path;
    private final AnimationDrawable animation;

    AudioClickListener(ChatAdapter adapter, String path, AnimationDrawable animation) {
        this.adapter = adapter;
        this.path = path;
        this.animation = animation;
    }

    @Override
    public final void onClick(View v) {
        // Read before onCompletion clears playingAudioKey; a null path never counts as playing.
        boolean playing = path != null && path.equals(adapter.playingAudioKey);
        onCompletion(player);
        if (playing) {
            return;
        }
        try {
            player = new MediaPlayer();
            player.setOnCompletionListener(this);
            player.setDataSource(path);
            player.prepare();
            player.start();
            adapter.playingAudioKey = path;
            adapter.audioAnimation = animation;
            animation.start();
        } catch (Exception e) {
            EmoticonText.logError();
            // Releases the half-prepared player and clears the adapter, so no row shows as playing
            // after a failure.
            onCompletion(player);
        }
    }

    /** Stops what plays now, if anything. */
    @Override
    public final void onCompletion(MediaPlayer mp) {
        if (player != null) {
            player.release();
            player = null;
        }
        // The previous row's animation is stopped and rewound to frame 0, its idle image.
        if (adapter.audioAnimation != null) {
            adapter.audioAnimation.stop();
            adapter.audioAnimation.selectDrawable(0);
        }
        adapter.playingAudioKey = null;
        adapter.audioAnimation = null;
    }
}
