package com.torvivex.client.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvivex.client.activity2494.R;

/**
 * Base of the app screens: holds the activity and the title bar, and shows progress and toasts.
 * A subclass builds its layout in initView().
 */
public abstract class BaseView implements View.OnClickListener {

	protected Activity mActivity;
	protected Context mContext;
	protected View titleBar;
	protected ImageView leftBtn;
	protected TextView title;
	private ProgressDialog progress = null;

	public void initView(Context c) {
		mContext = c;
		// c must be an Activity, or the cast fails. Both fields are set before the subclass's
		// initView runs.
		mActivity = (Activity) c;
		initView();
	}

	public abstract void initView();

	@Override
	public void onClick(View v) {
		// Only the title bar's left button is handled, and it closes the screen. Other ids do
		// nothing unless a subclass overrides this.
		switch (v.getId()) {
		case R.id.btn_left:
			onBackPressed();
			break;
		}
	}

	public void showProgress(String msg) {
		// One dialog is created on first use and then reused, with its message replaced each time.
		if (progress == null) {
			progress = new ProgressDialog(mActivity);
		}
		progress.setMessage(msg);
		progress.show();
	}

	public void dismissProgress() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

	public void showToastShort(int resId) {
		Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
	}

	public void onBackPressed() {
		mActivity.finish();
	}

	/** Applies the app's title bar colours. */
	public void switchTheme() {
		// titleBar and title must have been set in initView before this is called.
		titleBar.setBackgroundResource(R.color.app_title_bar);
		title.setTextColor(mContext.getResources().getColor(R.color.app_title_text));
	}
}
