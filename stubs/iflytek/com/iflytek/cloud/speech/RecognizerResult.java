// Stand-in for the iFlytek cloud speech SDK class of this name (the SDK cannot be had here).
package com.iflytek.cloud.speech;

/** One dictation result, as JSON: {"sn":1,"ls":true,"ws":[{"cw":[{"w":"word"}]}]}. */
public class RecognizerResult {

	private final String json;

	public RecognizerResult(String json) {
		this.json = json;
	}

	public String getResultString() {
		return json;
	}
}
