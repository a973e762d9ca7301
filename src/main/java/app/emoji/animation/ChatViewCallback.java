package app.emoji.animation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.emoticon.ResourceLookup;
import app.im.bridge.AudioRecordManager;
import app.storage.NotificationCenter;

import java.util.Observable;
import java.util.Observer;

/**
 * The voice record dialog: press to talk, slide up to cancel, release to send. It records to the
 * user in userId, or to the group in groupId when that is set, through AudioRecordManager; a sent
 * clip reaches the chat list through the history's notification. While it records, the volume
 * posted as "volumeUpdated" picks one of the level images.
 */
public final class ChatViewCallback implements Observer {

	public interface ChatViewListener {
		void onError(String error);

		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	private static final int LEVELS = 5;

	/** Volume level images, quietest first. */
	final int[] levelIds = new int[LEVELS];
	/** The last volume, in dB from 0 to 100. */
	int volume;
	final View backgroundView;
	final Context context;
	final Handler animationHandler = new AnimationHandler(this);
	public ChatViewListener errorListener;
	public String userId;
	public String groupId;
	/** The file of the last clip stopped. */
	public String filePath;

	private final Dialog dialog;
	private final ImageView animationView;
	private final TextView tipView;
	private boolean group;
	private boolean recording;
	private boolean cancelled;
	private CharSequence idleText;

	public ChatViewCallback(Activity activity, Handler handler) {
		context = activity;
		for (int i = 0; i < LEVELS; i++) {
			// The images are record_volume_1 to record_volume_5. A missing one gets id 0.
			levelIds[i] = ResourceLookup.getResourceId(activity, "drawable", "record_volume_" + (i + 1));
		}
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER);
		content.setPadding(30, 30, 30, 30);
		animationView = new ImageView(activity);
		// Must be an animation list: startAnimation and dismiss cast this background to
		// AnimationDrawable.
		animationView.setBackgroundResource(ResourceLookup.getResourceId(activity, "drawable", "record_animation"));
		backgroundView = new ImageView(activity);
		tipView = new TextView(activity);
		content.addView(animationView);
		content.addView(backgroundView);
		content.addView(tipView);
		dialog = new Dialog(activity);
		// Must come before setContentView, since a window feature cannot be requested after
		// content is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(content);
	}

	/** The 1-based level image for a volume. */
	static int levelOf(int volume) {
		// 100 / 5 = 20 dB per level. Volume 0–19 gives image 1, 45 gives 3, and 100 is capped at
		// 5.
		return Math.min(volume / (100 / LEVELS), LEVELS - 1) + 1;
	}

	@Override
	public void update(Observable observable, Object data) {
		// The posted data must be an Integer; anything else throws here.
		volume = (Integer) data;
	}

	/** Press to talk on the record button; the label shows what releasing does. */
	public boolean onTouch(View v, MotionEvent event, TextView label) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Kept so that UP or CANCEL can restore the label.
			idleText = label.getText();
			label.setText("松开 结束");
			cancelled = false;
			// Having a groupId decides a group clip over a user clip.
			start(groupId != null);
			break;
		case MotionEvent.ACTION_MOVE:
			// more than 100 px above the button, releasing cancels
			cancelled = event.getY() < -100;
			if (cancelled) {
				showCancelTip();
			} else {
				reset();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			label.setText(idleText);
			// Only a release that is not in the cancel zone sends. ACTION_CANCEL never sends.
			stop(event.getAction() == MotionEvent.ACTION_UP && !cancelled);
			break;
		}
		// Returning true on DOWN is what makes the MOVE and UP events arrive.
		return true;
	}

	/** Shows the dialog; the recording starts in startAnimation, on the animation handler. */
	public void start(boolean group) {
		this.group = group;
		// Cleared so the dialog opens on the quietest image, not the last session's.
		volume = 0;
		reset();
		dialog.show();
		// Registered on every start and removed again in dismiss.
		NotificationCenter.getInstance().addObserver("volumeUpdated", this);
		animationHandler.sendEmptyMessage(2);
	}

	/** Starts the recorder and the dialog's animation; throws when the recorder does not start. */
	void startAnimation() {
		// Flag kept for stop, which only stops a recorder that really started.
		recording = group ? AudioRecordManager.getInstance().startGroupRecord(groupId)
				: AudioRecordManager.getInstance().startUserRecord(userId);
		if (!recording) {
			// Thrown on the animation handler's thread, leaving recording false.
			throw new IllegalStateException("录音失败");
		}
		((AnimationDrawable) animationView.getBackground()).start();
	}

	public void showCancelTip() {
		tipView.setText("松开手指，取消发送");
	}

	public void reset() {
		tipView.setText("手指上滑，取消发送");
	}

	public void cancel() {
		stop(false);
	}

	/**
	 * Stops recording and closes the dialog; with send the clip goes to the chat. True when a clip
	 * was recorded.
	 */
	public boolean stop(boolean send) {
		// Posted before the recording check, so the handler gets these messages even when nothing
		// was recorded.
		animationHandler.sendEmptyMessage(3);
		animationHandler.sendEmptyMessage(4);
		if (!recording) {
			return false;
		}
		// Cleared first so a second stop returns false instead of stopping the recorder again.
		recording = false;
		// Read before stopRecord, while the recorder still holds the path.
		filePath = AudioRecordManager.getInstance().getRecordingPath();
		// The timestamp passed is in seconds, not milliseconds.
		return AudioRecordManager.getInstance().stopRecord(send, 0, null, System.currentTimeMillis() / 1000);
	}

	public void dismiss() {
		animationHandler.removeMessages(1);
		NotificationCenter.getInstance().removeObserver(this);
		((AnimationDrawable) animationView.getBackground()).stop();
		dialog.dismiss();
	}
}
