// Stand-in for the iFlytek cloud speech SDK class of this name (the SDK cannot be had here).
package com.iflytek.cloud.speech;

public class SpeechError extends Exception {

	public SpeechError(String description) {
		super(description);
	}
}
