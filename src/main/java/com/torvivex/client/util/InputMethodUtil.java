package com.torvivex.client.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class InputMethodUtil {

	/** Hides the soft keyboard of the window that holds v. */
	public static void hideInputMethod(Context context, View v) {
		// Flag 0 hides the keyboard even when it was opened explicitly. v must be attached to a
		// window to give a token.
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
}
