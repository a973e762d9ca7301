package app.chat.adapter2;

import app.im.bridge.AudioPlayer;
import app.message.user.UserMessage;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;

/**
 * To play or stop audio. The 'position' is the position of the message in the UserChatAdapter.
 *
 */
final class UserAudioClickListener implements View.OnClickListener {


    /**
     * Playback state lives on the adapter, so only one row plays at a time across all listeners.
     */
    UserChatAdapter adapter;
    private final AnimationDrawable animation;
    /**
     * An adapter list position, where 0 is the newest message. It is compared with
     * adapter.playingPosition.
     */
    private final int position;
    private final UserMessage message;


    UserAudioClickListener(UserChatAdapter adapter, int position, AnimationDrawable voiceAnimation, UserMessage message) {
        this.adapter = adapter;
        this.position = position;
        this.animation = voiceAnimation;
        this.message = message;
    }

    /**
     * A tap on the playing row stops it. A tap on any other row stops the old animation and plays
     * this message.
     */
    @Override
    public final void onClick(View view) {
        // 正在播放时，点击对话框使得停止播放
        if (position == adapter.playingPosition) {

            // stop audio player
            AudioPlayer.getInstance().stop();

            // stop animation
            if (animation != null && animation.isRunning()) {
                // Resetting to frame 0 returns the voice icon to its idle look.
                animation.stop();
                animation.selectDrawable(0);
                // This is cleared only when this row's animation was running. Otherwise
                // playingAnimation keeps its value.
                adapter.playingAnimation = null;
            }
            // clear playing position
            adapter.playingPosition = -1;

        } else {

            //正初始
            adapter.playingPosition = position;
            // The previous animation is stopped before the new one starts, because a recycled
            // row view can share its animation with the row that was playing.
            if (adapter.playingAnimation != null && adapter.playingAnimation.isRunning()) {
                adapter.playingAnimation.stop();
                adapter.playingAnimation.selectDrawable(0);
            }
            animation.start();

            // Kept on the adapter so that a tap on another row can stop this animation before
            // starting its own.
            adapter.playingAnimation = animation;

            // The PlaybackListener gets the animation, so it can react when playback of this
            // message ends.
            AudioPlayer.getInstance().play(message, new PlaybackListener(this, animation));

        }
    }
}
