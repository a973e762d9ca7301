package com.torvivex.client.util;

import android.content.Context;

/** The app's settings ("set-up info"), kept in SharedPreferences. */
public class SharedPreUtil {

	private static final String SET_UP_INFO = "setUpInfo";

	/** The saved value, or "" when none was saved. */
	public static String getSetUpInfo(Context context, String key) {
		return context.getSharedPreferences(SET_UP_INFO, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void saveSetUpInfo(Context context, String key, String value) {
		// commit writes synchronously, so a getSetUpInfo right after sees the value.
		context.getSharedPreferences(SET_UP_INFO, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
