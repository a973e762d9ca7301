package app.chat.adapter2;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;

/**
 * When a voice message of the group ChatAdapter has played, its animation returns to the first
 * frame and no row counts as playing.
 */
final class PlayCallback implements MediaPlayer.OnCompletionListener {

    private final AudioClickListener listener;
    private final AnimationDrawable drawable;

    PlayCallback(AudioClickListener listener, AnimationDrawable drawable) {
        this.listener = listener;
        this.drawable = drawable;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        drawable.stop();
        drawable.selectDrawable(0);
        // Clearing both fields together leaves the adapter in its nothing-playing state, with no
        // drawable held.
        listener.adapter.playingPosition = -1;
        listener.adapter.playingDrawable = null;
    }
}
