// Stand-in for the iFlytek cloud speech SDK interface of this name (the SDK cannot be had here).
package com.iflytek.cloud.speech;

import android.os.Bundle;

public interface SpeechListener {

	void onEvent(int eventType, Bundle params);

	void onData(byte[] data);

	void onCompleted(SpeechError error);
}
