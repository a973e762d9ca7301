/*
 * Feedback screen that loads its layout into the host activity, wires the back and send buttons,
 * and applies the theme. On send it requires a non-empty subject and message, then passes both to
 * FeedBackService with a handler whose codes 1 to 4 drive the progress dialog, the toasts and
 * closing the screen.
 */
package com.torvivex.client.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvivex.client.activity2494.R;
import com.torvivex.client.service.FeedBackService;
import com.torvivex.client.util.InputMethodUtil;
import com.torvivex.client.util.TextUtil;

public class FeedBackView extends BaseView implements View.OnClickListener{
	
	TextView send = null;
	
	EditText subject = null;
	EditText message = null;
	FeedBackService fbService = null;
	// Progress messages posted by FeedBackService while sending
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 1: // about to send
				showProgress(mContext.getResources().getString(R.string.send_ing));
				break;
			case 2: // send failed
				showToastShort(R.string.send_fail);
				// Code 1 opened the progress dialog, so failure must close it too.
				dismissProgress();
				break;
			case 3: // send finished
				dismissProgress();
				break;
			case 4: // send succeeded
				showToastShort(R.string.send_success);
				// On success the screen closes.
				onBackPressed();
				break;
			}
		}
	};

	public FeedBackView(Context c) {
		super.initView(c);
	}

	public void initView() {
		mActivity.setContentView(R.layout.feedback);
		titleBar = mActivity.findViewById(R.id.title_bar);
		leftBtn = (ImageView) mActivity.findViewById(R.id.btn_left);
		leftBtn.setOnClickListener(this);	
		title = (TextView) mActivity.findViewById(R.id.title_text);
		title.setText(R.string.feedback);
		
		send = (TextView) mActivity.findViewById(R.id.send);
		send.setVisibility(View.VISIBLE);		
		send.setText(R.string.send);
		send.setOnClickListener(this);
		
		
		subject = (EditText) mActivity.findViewById(R.id.subject);
		message = (EditText) mActivity.findViewById(R.id.message);
		
		switchTheme();
	}

	@Override
	public void onClick(View v) {
		// The left button also uses this listener but has no case below, so only the base class
		// call handles it.
		super.onClick(v);
		switch (v.getId()) {
		
		case R.id.send:
			InputMethodUtil.hideInputMethod(mContext, v);
			sendData();
			break;
		}
	}
	
	private void sendData() {
		String subjectText = subject.getText().toString();
		// Subject is checked before message, so when both are empty only the subject hint shows.
		if (TextUtil.isEmpty(subjectText)) {
			showToastShort(R.string.subject_hint);
			return;
		}
		
		String content = message.getText().toString();
		if (TextUtil.isEmpty(content)) {
			showToastShort(R.string.message_hint);
			return;
		}
		
		// A new service is made on every send, replacing any earlier one.
		fbService = new FeedBackService(mContext, subjectText, content);
		fbService.send(handler);
	}
	
}
