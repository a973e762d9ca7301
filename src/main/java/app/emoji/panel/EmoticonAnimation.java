package app.emoji.panel;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.TextView;

/**
 * The frames of one animated emoticon inside a TextView's text. A TextView does not run the
 * drawables of its spans, so this one schedules its frames on the view and redraws it itself.
 */
final class EmoticonAnimation extends AnimationDrawable implements Drawable.Callback {

	private final TextView host;

	EmoticonAnimation(TextView host) {
		this.host = host;
		// The drawable is its own callback, so its frame runnables go to the host view.
		setCallback(this);
	}

	@Override
	public void invalidateDrawable(Drawable who) {
		host.invalidate();
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		// when is an uptime instant. A frame due at now + 100 posts with a 100 ms delay.
		host.postDelayed(what, when - SystemClock.uptimeMillis());
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
		// Without this, a stopped animation's queued frame would still run on the view.
		host.removeCallbacks(what);
	}
}
