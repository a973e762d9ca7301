/*
 * Shows a popup that records speech, sends it to a cloud speech recognizer and inserts the
 * recognized text at the cursor of a given EditText. Build the object with a Context and the
 * EditText, call initSpeeker to log in with the app id, then call openSpeekerDialog. That method
 * picks the language from a saved preference, sets up the recognizer and starts listening. From
 * then on the recognizer callbacks drive the microphone animation, the text insertion and the
 * closing of the popup. Tapping the language label cycles through mandarin, cantonese and English,
 * saves the choice and restarts listening after a one-second timer; the fields input, done and
 * timer carry state between these paths.
 */
package com.torvivex.client.xunfei;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.cloud.speech.RecognizerListener;
import com.iflytek.cloud.speech.RecognizerResult;
import com.iflytek.cloud.speech.SpeechError;
import com.iflytek.cloud.speech.SpeechListener;
import com.iflytek.cloud.speech.SpeechRecognizer;
import com.iflytek.cloud.speech.SpeechUser;
import com.torvivex.client.activity2494.R;
import com.torvivex.client.plugin.config.TorvivexConfig;
import com.torvivex.client.util.JsonUtil;
import com.torvivex.client.util.SharedPreUtil;

import java.util.Timer;
import java.util.TimerTask;

public class XunFeiSpeeker implements View.OnClickListener
{
	private Context mContext;
	private PopupWindow speeker ;
	private EditText message;
	/**
	 * Latest recognized chunk inserted into the EditText, or null before any result in this
	 * session; cancel uses its length to remove that chunk again.
	 */
	private String input = null;
	// 语音转文字对象
	private	SpeechRecognizer iatRecognizer;
	private String xunFeiKey;
	/**
	 * Set once speech has ended, either by OK or by onEndOfSpeech; onResult closes the popup only
	 * when this is set and the result is the last one.
	 */
	private boolean done = false;
	private ProgressBar pBar;
	private TextView language;
	private RelativeLayout speeker_layout;
	private AnimationDrawable l_Anima;
	private ImageView l_voice;
	private ImageView r_voice;
	private ImageView l_voice_stop;
	private ImageView r_voice_stop;
	private AnimationDrawable r_Anima;
	private TextView ok;
	/**
	 * Pending delayed restart after a language change, or null when none is scheduled.
	 */
	private Timer timer = null;
	/**
	 * Built with the no-argument constructor, so this instance has no context, EditText or
	 * recognizer set.
	 */
	private static final XunFeiSpeeker instance = new XunFeiSpeeker();

    public static XunFeiSpeeker getInstance() {
		return instance;
	}

	public XunFeiSpeeker(){

    }

    /**
     * Reads the SDK key from config and creates the recognizer for this context; initSpeeker reads
     * xunFeiKey, so this constructor must run first.
     */
    public XunFeiSpeeker(Context context, EditText message) {
		mContext = context;
		this.message = message;
		xunFeiKey = TorvivexConfig.getSDKKey("xunFeiKey");
		iatRecognizer = SpeechRecognizer.createRecognizer(mContext);
	}

	public void initSpeeker(Context context)
	{
		// The login outcome arrives in listener, which only reacts when an error is reported.
		SpeechUser.getUser().login(context, null, null, "appid="+xunFeiKey, listener);
	}

	private SpeechListener listener = new SpeechListener() {

		public void onEvent(int eventType, Bundle params) {}

		public void onData(byte[] data) {}

		public void onCompleted(SpeechError error) {
			if (error!=null)
			{
				showToastShort(R.string.xunfei_login_fail);
			}
		}
	};

	/**
	 * v is only the anchor the popup is centered on; each call inflates a fresh popup and rebinds
	 * every view field to it.
	 */
	public void openSpeekerDialog(View v)
	{
		View popView = LayoutInflater.from(mContext).inflate(R.layout.xunfei_speeker_pop, null);

		speeker_layout = (RelativeLayout) popView.findViewById(R.id.speeker_input_layout);
		pBar = (ProgressBar) popView.findViewById(R.id.speeker_progressBar);
		language = (TextView) popView.findViewById(R.id.xunfei_speeker_language);
		language.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		language.setOnClickListener(this);
		l_voice = (ImageView) popView.findViewById(R.id.speeker_voice_input_left);
		r_voice = (ImageView) popView.findViewById(R.id.speeker_voice_input_right);
		l_voice_stop = (ImageView) popView.findViewById(R.id.speeker_voice_input_left_stop);
		r_voice_stop = (ImageView) popView.findViewById(R.id.speeker_voice_input_right_stop);
		l_voice.setBackgroundResource(R.anim.speeker_voice_input_left);
		r_voice.setBackgroundResource(R.anim.speeker_voice_input_right);
		// The casts hold because the backgrounds were just set from animation resources, so
		// getBackground returns AnimationDrawables.
		l_Anima = (AnimationDrawable) l_voice.getBackground();
		r_Anima = (AnimationDrawable) r_voice.getBackground();
		ok = (TextView) popView.findViewById(R.id.speeker_ok);
		TextView cancel = (TextView) popView.findViewById(R.id.speeker_cancle);
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);

		// The last argument makes the popup focusable, so it takes touches and keys while it is
		// shown.
		speeker = new PopupWindow(popView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
		speeker.showAtLocation(v, Gravity.CENTER, 0, 0);
		speeker.update();
		// Cleared so that Cancel in this session cannot delete text that an earlier session
		// inserted.
		input = null;

		// Holds "mandarin", "cantonese" or "en_us" as written by this class; any other value
		// selects English below.
		String xfl = SharedPreUtil.getSetUpInfo(mContext, "xfl");

		//如果用户在语言设置中没有设置语言，则语言默认为普通话
		if ("".equalsIgnoreCase(xfl) || xfl == null)
		{
			initIat(0);
			language.setText(R.string.speeker_language_zh_cn);
			SharedPreUtil.saveSetUpInfo(mContext, "xfl", "mandarin");
		}
		else
		{
			if ("mandarin".equals(xfl)) {
				initIat(0);
				language.setText(R.string.speeker_language_zh_cn);
			}else if ("cantonese".equals(xfl)) {
				initIat(1);
				language.setText(R.string.speeker_language_zh_tw);
			}else{
				initIat(2);
				language.setText(R.string.speeker_language_en_us);
			}
		}
		startIat();
	}

	public void onClick(View view)
	{
		switch (view.getId())
		{
			case 	R.id.xunfei_speeker_language:
					stopIat();
					setLanguage();
			break;

			case R.id.speeker_ok:
				// While recording, OK only stops listening and swaps the controls for the progress
				// bar, so the popup stays open until the last result closes it; when not recording
				// it closes at once.
				if (iatRecognizer.isListening())
				{
					iatRecognizer.stopListening();
					done = true;
					speeker_layout.setVisibility(View.GONE);
					language.setVisibility(View.GONE);
					pBar.setVisibility(View.VISIBLE);
				}
				else
				{
					stopIat();
					dismissPop();
				}

			break;

			case R.id.speeker_cancle:			
					// Removes only the chunk from the most recent result, then discards the
					// session and closes the popup.
					if (input != null)
					{
						delLastWord();
					}
					stopIat();
					dismissPop();
			break;

			default:
			break;
		}
	}

	// 设置语音识别参数
	private void initIat(int language) {
		// 应用领域 语音听写
		iatRecognizer.setParameter("domain", "iat");

		// 0 selects mandarin and 1 cantonese, both with the zh_cn language; any other id selects
		// en_us with no accent set.
		if (language == 0) {
			iatRecognizer.setParameter("language", "zh_cn");
			iatRecognizer.setParameter("accent", "mandarin");
		}else if (language == 1){
			iatRecognizer.setParameter("language", "zh_cn");
			iatRecognizer.setParameter("accent", "cantonese");
		}else {
			iatRecognizer.setParameter("language", "en_us");
		}

		// 引擎超时时间
		iatRecognizer.setParameter("speech_timeout", "10000");
		iatRecognizer.setParameter("cloud_grammar", null);
		// 采样率
		iatRecognizer.setParameter("sample_rate", "16000");
		// 音量
		iatRecognizer.setParameter("volume", "30");
		// Passes the app id to the recognizer as caller.appid, the same key used at login.
		iatRecognizer.setParameter("params",
		"caller.appid=" + xunFeiKey);
	}

	/**
	 * Stopping first ends any session still running, so the new startListening begins clean.
	 */
	private void startIat(){
		input = null;
		iatRecognizer.stopListening();
		iatRecognizer.startListening(speekerListener);
	}

	/**
	 * cancel drops the session without delivering results, unlike stopListening used by OK.
	 */
	public void stopIat()
	{
		iatRecognizer.cancel();
		stopAnima();
	}

	/**
	 * 听写监听器。
	 */
	private RecognizerListener speekerListener = new RecognizerListener() {

		public void onEvent(int eventType, int arg1, int arg2, String msg) {
		}

		// Relabels OK as the done text so a tap now ends recording instead of closing.
		public void onBeginOfSpeech() {
			showToastShort(R.string.xunfei_iat_begin);
			stopAnima();
			ok.setText(R.string.speek_done);
		}

		// Any recognizer error ends the whole session and closes the popup; text already inserted
		// stays.
		public void onError(SpeechError error) {
			showToastShort(R.string.say_nothing);
			stopAnima();
			stopIat();
			dismissPop();
		}

		// Each result is parsed from JSON, trimmed and inserted at the cursor, and input is
		// overwritten, so only the latest chunk can be undone by Cancel.
		public void onResult(RecognizerResult results, boolean isLast) {
			stopAnima();
			input = JsonUtil.parseIatResult(results.getResultString()).trim();
			int selectIndex = message.getSelectionStart();
			Editable editable = message.getText();
			editable.insert(selectIndex, input);//将识别结果插入光标所在位置


			//如果是最后一次语音输入，语音窗口退出
			if (done && isLast)
			{
				stopIat();
				dismissPop();
			}
		}

		// Zero volume stops the microphone animation and any other value starts it.
		public void onVolumeChanged(int volume) {

			if (volume==0)
			{
				stopAnima();
			}
			else
			{
				startAnima();
			}	
		}

		// The results still come after the end of speech: the last one closes the popup, as after
		// OK.
		public void	onEndOfSpeech() {
			stopAnima();
			done = true;
		}
	};

	/**
	 * Relies on the cursor sitting right after the inserted chunk: with the cursor at 5, inserting
	 * "hello" moves it to 10, and this deletes 10-5 to 10. input must be non-null.
	 */
	public void delLastWord()
	{
		Editable editable = message.getText();
		int inputLength = input.length();
		int selectIndex = message.getSelectionStart();
		editable.delete(selectIndex - inputLength, selectIndex);
	}

	/**
	 * Chooses the next language from the text shown on the label: mandarin, then cantonese, then
	 * English, then mandarin again. It saves the choice and schedules a restart.
	 */
	private void setLanguage()
	{
		CharSequence s = language.getText();
		
		if (s != null)
		{
			if (s.equals(mContext.getString(R.string.speeker_language_zh_cn))) 
			{
				language.setText(R.string.speeker_language_zh_tw);
				SharedPreUtil.saveSetUpInfo(mContext, "xfl", "cantonese");
			}
			else if (s.equals(mContext.getString(R.string.speeker_language_zh_tw))) 
			{
				language.setText(R.string.speeker_language_en_us);
				SharedPreUtil.saveSetUpInfo(mContext, "xfl", "en_us");
			}
			else 
			{
				language.setText(R.string.speeker_language_zh_cn);
				SharedPreUtil.saveSetUpInfo(mContext, "xfl", "mandarin");
			}
			delay();
		}
	}

	/**
	 * A pending timer is cancelled and the method calls itself again to schedule a new one, so
	 * repeated taps restart listening once, 1000 ms after the last tap. The task runs on the Timer
	 * thread, not the UI thread.
	 */
	private void delay() {

		if (timer != null) {
			timer.cancel();
			timer = null;
			delay();
		} else {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					initIat(getLanguageId());
					startIat();
				}
			}, 1000);
		}
	}

	/**
	 * Maps the shown label back to the 0, 1 or 2 ids that initIat expects, using the same
	 * comparisons as setLanguage.
	 */
	private int getLanguageId() {

		int id = 0;
		CharSequence charSequence = language.getText();
			if (charSequence.equals(mContext.getString(R.string.speeker_language_zh_cn))) 
			{
				id = 0;
			}
			else if (charSequence.equals(mContext.getString(R.string.speeker_language_zh_tw))) 
			{
				id = 1;
			}
			else 
			{
				id = 2;
			}
		return id;
	}

	/**
	 * Shows the animated images and hides the still ones before starting both animations.
	 */
	private void startAnima()
	{
		l_voice.setVisibility(View.VISIBLE);
		r_voice.setVisibility(View.VISIBLE);
		l_voice_stop.setVisibility(View.GONE);
		r_voice_stop.setVisibility(View.GONE);
		l_Anima.start();
		r_Anima.start();
	}

	/**
	 * Halts both animations and shows the still images; the animated images are left visible.
	 */
	private void stopAnima()
	{
		l_Anima.stop();
		r_Anima.stop();
		l_voice_stop.setVisibility(View.VISIBLE);
		r_voice_stop.setVisibility(View.VISIBLE);
	}

	private void showToastShort(int rid)
	{
		Toast.makeText(mContext.getApplicationContext(),
				rid, Toast.LENGTH_SHORT).show();
	}

	private void dismissPop()
	{
		// A restart still pending from a language tap is dropped with the popup.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if(speeker.isShowing())
		{
			speeker.dismiss();
		}
	}

	/**
	 * Cancels recognition without touching the popup views; the null check covers an instance that
	 * never created a recognizer.
	 */
	public void stopXF()
	{
		if(null != iatRecognizer)
		{
			// 取消
			iatRecognizer.cancel();
		}
	}
	
	/**
	 * Releases the recognizer; nothing here creates a new one, so this should be the last call on
	 * the object.
	 */
	public void destroy()
	{
		if( null != iatRecognizer )
		{
			iatRecognizer.destroy();
		}
	}


}
