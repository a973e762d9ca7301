/*
 * True for null or a zero-length string, as TextUtils.isEmpty decides.
 */
package com.torvivex.client.util;

import android.text.TextUtils;

public class TextUtil {

	public static boolean isEmpty(String s) {
		return TextUtils.isEmpty(s);
	}
}
