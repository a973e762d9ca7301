// Stand-in for the iFlytek cloud speech SDK class of this name (the SDK cannot be had here).
package com.iflytek.cloud.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;

/**
 * Does not listen to a microphone: the text it "hears" is handed to it with hear(text) by whoever
 * drives it (a test or the launcher). While a recognizer listens, heard text comes back on the main
 * thread through onBeginOfSpeech (once a session), onVolumeChanged and onResult(result, false);
 * stopListening then gives the rest as the last result, or onError when nothing was heard. Text
 * handed with hearLast(text) ends the speech: onEndOfSpeech, then that text as the last result.
 */
public class SpeechRecognizer {

	private static final LinkedList<String> heard = new LinkedList<String>();
	private static volatile SpeechRecognizer listeningNow;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private RecognizerListener listener;
	private boolean spoke;
	private int sn;

	/** Queues text as heard speech for the recognizer that listens now, or the next one that does. */
	public static void hear(String text) {
		synchronized (heard) {
			heard.add(text);
		}
		SpeechRecognizer r = listeningNow;
		if (r != null) {
			r.deliver(false);
		}
	}

	/** The last words before the speaker falls silent, for the recognizer that listens now. */
	public static void hearLast(String text) {
		final SpeechRecognizer r = listeningNow;
		if (r != null) {
			synchronized (heard) {
				heard.add(text);
			}
			listeningNow = null;
			r.handler.post(new Runnable() {
				public void run() {
					r.listener.onEndOfSpeech();
				}
			});
			r.deliver(true);
		}
	}

	public static SpeechRecognizer createRecognizer(Context context) {
		return new SpeechRecognizer();
	}

	/** Engine settings (language, accent, ...) change nothing here: the text is heard as given. */
	public void setParameter(String key, String value) {
	}

	public void startListening(RecognizerListener listener) {
		this.listener = listener;
		spoke = false;
		sn = 0;
		listeningNow = this;
		deliver(false);
	}

	public void stopListening() {
		if (isListening()) {
			listeningNow = null;
			deliver(true);
		}
	}

	public void cancel() {
		if (isListening()) {
			listeningNow = null;
		}
		handler.removeCallbacksAndMessages(null);
	}

	public boolean isListening() {
		return listeningNow == this;
	}

	public void destroy() {
		cancel();
	}

	private void deliver(final boolean last) {
		final RecognizerListener l = listener;
		handler.post(new Runnable() {
			public void run() {
				StringBuilder text = new StringBuilder();
				synchronized (heard) {
					while (!heard.isEmpty()) {
						text.append(heard.poll());
					}
				}
				if (text.length() > 0) {
					if (!spoke) {
						spoke = true;
						l.onBeginOfSpeech();
					}
					l.onVolumeChanged(10);
				}
				if (last && !spoke) {
					l.onError(new SpeechError("no speech heard"));
				} else if (last || text.length() > 0) {
					l.onResult(new RecognizerResult(iatJson(text.toString(), last)), last);
				}
			}
		});
	}

	private String iatJson(String text, boolean last) {
		try {
			JSONObject word = new JSONObject().put("w", text);
			JSONObject ws = new JSONObject().put("cw", new JSONArray().put(word));
			return new JSONObject().put("sn", ++sn).put("ls", last).put("ws", new JSONArray().put(ws)).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
