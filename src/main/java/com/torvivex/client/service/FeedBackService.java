/*
 * Sends feedback as a URL-encoded form over HttpURLConnection. Each call to send starts a new
 * thread that reports progress through the handler's empty messages, while post builds the body,
 * opens the connection and reduces any outcome to a boolean.
 */
package com.torvivex.client.service;

import android.content.Context;
import android.os.Handler;

import app.config.ConfigStore;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts the feedback form (subject, message) to the file service's /feedback on a worker thread.
 * The handler gets 1 (sending), then 2 (failed) or 4 (succeeded), then 3 (finished).
 */
public class FeedBackService {

	private String subject;
	private String content;

	public FeedBackService(Context context, String subject, String content) {
		this.subject = subject;
		this.content = content;
	}

	public void send(final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				handler.sendEmptyMessage(1);
				// post() blocks on the worker thread; a missing file server, an IOException or any
				// response other than HTTP 200 gives 2.
				handler.sendEmptyMessage(post() ? 4 : 2);
				handler.sendEmptyMessage(3);
			}
		}.start();
	}

	private boolean post() {
		String server = ConfigStore.getFileServer();
		if (server == null) {
			return false;
		}
		try {
			// Both fields are encoded as UTF-8, so spaces and '&' stay inside their field: 'it
			// works & well' becomes it+works+%26+well.
			byte[] form = ("subject=" + URLEncoder.encode(subject, "UTF-8")
					+ "&message=" + URLEncoder.encode(content, "UTF-8")).getBytes("UTF-8");
			HttpURLConnection conn = (HttpURLConnection) new URL(server + "/feedback").openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form);
			out.close();
			int code = conn.getResponseCode();
			conn.disconnect();
			return code == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			return false;
		}
	}
}
