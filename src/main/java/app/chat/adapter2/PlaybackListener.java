package app.chat.adapter2;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;

/**
 * When a voice message of UserChatAdapter has played, its animation returns to the first frame and
 * no row counts as playing.
 */
final class PlaybackListener implements MediaPlayer.OnCompletionListener {

    private final UserAudioClickListener listener;
    private final AnimationDrawable animation;

    PlaybackListener(UserAudioClickListener listener, AnimationDrawable animation) {
        this.listener = listener;
        this.animation = animation;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        animation.stop();
        animation.selectDrawable(0);
        // -1 is UserChatAdapter's nothing-playing value, so a later rebind of this row resets its
        // animation instead of starting it.
        listener.adapter.playingPosition = -1;
        listener.adapter.playingAnimation = null;
    }
}
