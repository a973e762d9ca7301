package app.chat.adapter2;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;

/**
 * When a voice message of ChatAdapter2 has played, its animation returns to the first frame and
 * no row counts as playing.
 */
final class PlaybackListener implements MediaPlayer.OnCompletionListener {

    private final AudioClickListener2 listener;
    private final AnimationDrawable animation;

    PlaybackListener(AudioClickListener2 listener, AnimationDrawable animation) {
        this.listener = listener;
        this.animation = animation;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        animation.stop();
        animation.selectDrawable(0);
        listener.adapter.playingPosition = -1;
        listener.adapter.playingAnimation = null;
    }
}
