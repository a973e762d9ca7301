/*
 * Handles a tap on a voice-message row. Tapping the row that is already playing stops the shared
 * player and resets its animation. Tapping any other row makes it the adapter's playing row, stops
 * the previous animation, starts this one and asks the player to play the message. The adapter's
 * playingPosition and playingDrawable are the shared state, and they are read again whenever rows
 * are rebound.
 */
package app.chat.adapter2;

import am.b.d.team.TeamMessage;
import app.im.bridge.AudioPlayer;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;

final class AudioClickListener implements View.OnClickListener {

    ChatAdapter adapter;

    private final int position;

    private final AnimationDrawable drawable;

    private final TeamMessage message;

    AudioClickListener(ChatAdapter adapter, int position, AnimationDrawable animation,
            TeamMessage message) {
        this.adapter = adapter;
        this.position = position;
        this.drawable = animation;
        this.message = message;
    }

    @Override
    public final void onClick(View v) {

        // 点击的是正在播放的
        if (position == adapter.playingPosition) {
            AudioPlayer.getInstance().stop();

            // 停止动画
            if (drawable != null && drawable.isRunning()) {
                drawable.stop();
                drawable.selectDrawable(0);
                adapter.playingDrawable = null;
            }

            // The value -1 marks that no row is playing, so bindContent stops and rewinds this
            // row's animation on its next bind.
            adapter.playingPosition = -1;
        } else {
            // The previous animation is stopped before the new one starts, because a recycled
            // row view can share its drawable with the row that was playing.
            adapter.playingPosition = position;

            // 停止之前的
            if (adapter.playingDrawable != null
                    && adapter.playingDrawable.isRunning()) {
                adapter.playingDrawable.stop();
                adapter.playingDrawable.selectDrawable(0);
            }
            drawable.start();

            // The drawable is kept on the adapter so that a tap on a different row can stop it.
            adapter.playingDrawable = drawable;

            AudioPlayer.getInstance().play(message,
                    new PlayCallback(this, drawable));
        }
    }
}
