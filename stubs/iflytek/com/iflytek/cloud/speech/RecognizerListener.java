// Stand-in for the iFlytek cloud speech SDK interface of this name (the SDK cannot be had here).
package com.iflytek.cloud.speech;

public interface RecognizerListener {

	void onEvent(int eventType, int arg1, int arg2, String msg);

	void onBeginOfSpeech();

	void onError(SpeechError error);

	void onResult(RecognizerResult result, boolean isLast);

	void onVolumeChanged(int volume);

	void onEndOfSpeech();
}
