// Stand-in for the iFlytek cloud speech SDK class of this name (the SDK cannot be had here).
package com.iflytek.cloud.speech;

import android.content.Context;

/** There is no cloud to log in to: every login succeeds at once. */
public class SpeechUser {

	private static final SpeechUser user = new SpeechUser();

	public static SpeechUser getUser() {
		return user;
	}

	public void login(Context context, String userName, String password, String params, SpeechListener listener) {
		listener.onCompleted(null);
	}
}
