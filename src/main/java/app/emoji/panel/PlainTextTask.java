package app.emoji.panel;

import android.widget.EditText;
import android.widget.TextView;

/**
 * Sets text without emoticons on the view's thread; an EditText gets its cursor back.
 */
final class PlainTextTask implements Runnable {

	private final TextView textView;
	private final String text;
	private final int cursor;

	PlainTextTask(EmoticonText owner, TextView textView, String text, int cursor) {
		this.textView = textView;
		this.text = text;
		this.cursor = cursor;
	}

	@Override
	public final void run() {
		textView.setText(text);
		// A negative cursor leaves the selection alone. The cursor is clamped, so 10 on a
		// 4-character text becomes 4.
		if (textView instanceof EditText && cursor >= 0) {
			((EditText) textView).setSelection(Math.min(cursor, text.length()));
		}
	}
}
