package com.torvivex.client.util;

import app.emoji.panel.EmoticonText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	/**
	 * Joins the words of a speech dictation result, {"ws":[{"cw":[{"w":"word"}, ...]}, ...]}:
	 * the first (best) candidate of each word. A result that cannot be read gives "".
	 */
	public static String parseIatResult(String json) {
		StringBuilder text = new StringBuilder();
		try {
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			// E.g. {"ws":[{"cw":[{"w":"he"}]},{"cw":[{"w":"llo"}]}]} gives "hello". A word with an
			// empty "cw" throws, and the whole result becomes "" rather than the part read so far.
			for (int i = 0; i < words.length(); i++) {
				JSONArray candidates = words.getJSONObject(i).getJSONArray("cw");
				text.append(candidates.getJSONObject(0).getString("w"));
			}
		} catch (JSONException e) {
			EmoticonText.logError();
			return "";
		}
		return text.toString();
	}
}
