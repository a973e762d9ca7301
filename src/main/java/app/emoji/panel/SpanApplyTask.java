/*
 * The text check keeps a late task from replacing newer text, and the EmoticonAnimations start
 * only once their spans are shown.
 */
package app.emoji.panel;

import android.text.SpannableString;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Puts the animated spans built by AnimatedSpanLoader into the view and starts them, unless the
 * view shows other text by now.
 */
final class SpanApplyTask implements Runnable {

	private final TextView textView;
	private final String text;
	private final SpannableString spannable;
	private final int cursor;
	private final ArrayList<EmoticonAnimation> animations;

	SpanApplyTask(AnimatedSpanLoader loader, TextView textView, String text, SpannableString spannable, int cursor,
				  ArrayList<EmoticonAnimation> animations) {
		this.textView = textView;
		this.text = text;
		this.spannable = spannable;
		this.cursor = cursor;
		this.animations = animations;
	}

	@Override
	public final void run() {
		// The plain text must still match what the spans were built from; otherwise the spans are
		// dropped and their animations never start.
		if (!textView.getText().toString().equals(text)) {
			return;
		}
		textView.setText(spannable);
		// Clamped to the text length, which the spannable shares; a negative cursor leaves the
		// selection alone.
		if (textView instanceof EditText && cursor >= 0) {
			((EditText) textView).setSelection(Math.min(cursor, text.length()));
		}
		for (EmoticonAnimation animation : animations) {
			animation.start();
		}
	}
}
