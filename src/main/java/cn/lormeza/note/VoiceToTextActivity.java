/*
 * Records speech with the iFlytek cloud recognizer and puts the recognized text into an editable
 * field, which goes back to the caller as the "data" extra. Recognizer setup is posted to run
 * after onCreate, its parameters are applied in the init callback, and listening starts at once.
 * Listener callbacks swap the voice panel with the button group and drive two circles. A volume
 * circle is sized from the reported volume, and a ring is pulsed by a handler every 215 ms while
 * speech is active. Sizes come from layout heights that are read lazily. The recognizer, the
 * pending handler messages and the speech utility are released in onDestroy.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageView;

import cn.lormeza.note.sdk.iflytek.JsonParser;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.util.InputManagerUtil;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

public class VoiceToTextActivity extends WizBaseActivity implements
		View.OnClickListener {
	private SpeechRecognizer mSpeechRecognizer;
	private VoiceAnimationHandler mVoiceAnimationHandler;
	/**
	 * Request code for startActivityForResult; the caller reads the text with getData(Intent).
	 */
	public static final int ACTIVITY_ID = WizMisc.getActivityId();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voice_to_text);
		setTitle(R.string.action_voice_2_text);
		initView();
		initSpeechRecognizer();
	}
	
	private void initView(){
		findViewById(R.id.voiceToTextViewText).setOnClickListener(this);
		findViewById(R.id.voiceToTextButtonOk).setOnClickListener(this);
		findViewById(R.id.voiceToTextButtonCancel).setOnClickListener(this);
		findViewById(R.id.voiceToTextButtonVoice).setOnClickListener(this);
	}
	
	private void initSpeechRecognizer() {
		// Posting to the voice group view defers setup and the first listen until the message
		// queue runs it, after onCreate returns.
		findViewById(R.id.voiceToTextVoiceGroup).post(new Runnable() {
			@Override
			public void run() {
				initSpeechUtilityAndRecognizer();
				startRecognize();
			}
		});
	}

	private void initSpeechUtilityAndRecognizer() {
		// 初始化语音服务并创建识别对象
		SpeechUtility.createUtility(this, "appid=" + "YOUR_IFLYTEK_APPID");
		// The speech utility is created first, before the recognizer is made from it.
		mSpeechRecognizer = SpeechRecognizer
				.createRecognizer(this, mInitListener);
	}

	/**
	 * 初始化监听器。
	 */
	private InitListener mInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
			// A nonzero code only shows a toast, and setParam is then not applied.
			if (code != 0) {
				showTip("error code = " + code);
			} else {
				// 初始化成功
				setParam();
			}
		}
	};

	public void setParam() {
		// 清空参数
		mSpeechRecognizer.setParameter("params", null);

		// 设置听写引擎
		mSpeechRecognizer.setParameter("cloud_grammar", null);
		mSpeechRecognizer.setParameter("engine_type",
				"cloud");
		// 设置返回结果格式
		mSpeechRecognizer.setParameter("result_type", "json");

		// 设置语言
		mSpeechRecognizer.setParameter("language", "zh_cn");
		// 设置语言区域
		mSpeechRecognizer.setParameter("accent", "mandarin");

		// 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
		mSpeechRecognizer.setParameter("vad_bos", "5000");

		// 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
		mSpeechRecognizer.setParameter("vad_eos", "10000");
		// 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
		mSpeechRecognizer.setParameter("asr_ptt", "1");
		// 设置采样率
		mSpeechRecognizer.setParameter("sample_rate", "16000");
	}

	private void startRecognize() {
		// A nonzero return means listening did not start, and the code is shown in a toast.
		int code = mSpeechRecognizer.startListening(mRecognizerListener);
		if (code != 0) {
			showTip("听写失败,错误码：" + code);
		}
	}

	/**
	 * 听写监听器。
	 */
	private RecognizerListener mRecognizerListener = new RecognizerListener() {
		@Override
		public void onBeginOfSpeech() {
			// 开始语音输入
			refreshVoiceView(true);
			startVoiceAnimation();
		}

		@Override
		public void onError(SpeechError error) {
			showTip(error.getPlainDescription(true));
			refreshVoiceView(false);
		}

		@Override
		public void onEndOfSpeech() {
			// 语音输入结束
			stopVoiceAnimation();
			refreshVoiceView(false);
		}

		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			// The parsed text is inserted at the cursor when the cursor is inside the text.
			// Otherwise, at the end or with no cursor (-1), it is appended. For example, with
			// "abc" and the cursor at 1, the new text goes after 'a'.
			String text = JsonParser.parseIatResult(results.getResultString());
			EditText editText = (EditText) findViewById(R.id.voiceToTextViewText);
			int location = editText.getSelectionStart();
			Editable editable = editText.getEditableText();
			if (location >= 0 && location < editable.length()) {
				editable.insert(location, text);
			} else {
				editable.append(text);
			}
			if (isLast) {
				// 最后的结果
				refreshVoiceView(false);
			}
		}

		@Override
		public void onVolumeChanged(int volume, byte[] data) {
			// Live volume drives the plain circle (isAnimation false), not the pulsing ring.
			refreshVolumeView(volume, false);
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}
	};

	private void showTip(final String str) {
		ToastUtil.showShortToast(this, str);
	}

	@Override
	protected void onDestroy() {
		// The order is: stop listening, destroy the recognizer, drop pending pulse messages so the
		// handler stops rescheduling, then release the utility.
		cancelRecognize();
		if (mSpeechRecognizer != null) {
			mSpeechRecognizer.destroy();
		}
		cancelVoiceAnimation();
		destroySpeechUtility();
		super.onDestroy();
	}

	public static void startActivityForResult(Activity activity) {
		InputManagerUtil.hideSoftInputWindow(activity);
		Intent intent = new Intent(activity , VoiceToTextActivity.class);
		activity.startActivityForResult(intent, ACTIVITY_ID);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu item's id is the R.string.ok resource id, which onOptionsItemSelected matches.
		menu.add(Menu.NONE, R.string.ok, Menu.NONE, R.string.ok)
			.setIcon(R.drawable.ic_ok)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuId = item.getItemId();
		if (menuId == android.R.id.home) {
			onBack();
		} else if (menuId == R.string.ok) {
			saved();
		}
		return true;
	}

	private void saved() {
		// Reuses the launching intent to carry the text back with RESULT_OK.
		Intent intent = getIntent();
		intent.putExtra("data", getData());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	public String getData() {
		EditText editText = (EditText) findViewById(R.id.voiceToTextViewText);
		return editText.getText().toString();
	}
	
	/**
	 * Recognition is cancelled first. Empty text closes without a result; otherwise a dialog
	 * either discards the text or saves it through saved().
	 */
	private void onBack() {
		cancelRecognize();
		if(TextUtils.isEmpty(getData())) {
			finish();
			return;
		}
		WizDialogHelper.OnClickListener cancelListener = new WizDialogHelper.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
		WizDialogHelper.OnClickListener okListener = new WizDialogHelper.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saved();
			}
		};
		WizDialogHelper.showTwoBtnDialog(this,
				R.string.app_name, R.string.prompt_save_voice_2_text,
				R.string.save_cancel, cancelListener, R.string.save, okListener);
	}
	
	public static String getData(Intent intent) {
		return intent.getStringExtra("data");
	}


	private void destroySpeechUtility() {
		SpeechUtility speechUtility = SpeechUtility.getUtility();
		if (speechUtility != null) {
			speechUtility.destroy();
		}
	}

	@Override
	public void onClick(View v) {
		// Ok, cancel and tapping the text field all only stop recognition; only the voice button
		// starts it again.
		switch (v.getId()) {
		case R.id.voiceToTextButtonCancel:
			cancelRecognize();
			break;
		case R.id.voiceToTextButtonOk:
			cancelRecognize();
			break;
		case R.id.voiceToTextButtonVoice:
			startRecognize();
			break;
		case R.id.voiceToTextViewText:
			cancelRecognize();
			break;
		default:
			break;
		}
	}

	private void cancelRecognize() {
		if (mSpeechRecognizer != null) {
			mSpeechRecognizer.cancel();
		}
		// The button group is restored even when the recognizer was never created.
		refreshVoiceView(false);
	}

	// ============================voice view================================================

	private void refreshVoiceView(boolean isVisible) {
		// The voice panel and the button group always have opposite visibility.
		findViewById(R.id.voiceToTextVoiceViewGroup).setVisibility(
				isVisible ? View.VISIBLE : View.GONE);
		findViewById(R.id.voiceToTextButtonGroup).setVisibility(
				isVisible ? View.GONE : View.VISIBLE);
		if (isVisible) {
			InputManagerUtil.hideSoftInputWindow(this);
		}
	}

	/**
	 * Scale ceiling for volume; getNewLength raises it to the largest volume seen. The two lengths
	 * below stay 0 until a measured height is read.
	 */
	private int mMaxVolume = 18;
	private int mLengthMic = 0;
	private int mMaxLengthVolumeView = 0;

	public void refreshVolumeView(int volume, boolean isAnimation) {
		// Ring frames use the ring image and view; live volume uses the plain circle.
		ImageView imageView = (ImageView) findViewById(isAnimation ? R.id.voiceToTextVolumeCircle
				: R.id.voiceToTextVolume);
		if (isAnimation) {
			imageView.setImageResource(R.drawable.icon_circle_ring);
		} else {
			imageView.setImageResource(R.drawable.icon_circle);
		}

		int newLength = getNewLength(volume);
		int oldLength = imageView.getHeight();
		// Skips small changes: a change must exceed one seventh of the span between mic height and
		// group height. For example, a group of 200 and a mic of 60 give a span of 140, so the
		// change must be more than 20 px.
		if (Math.abs(oldLength - newLength) * 7 <= mMaxLengthVolumeView
				- mLengthMic) {
			return;
		}
		// For a ring frame with nonzero volume, the layout size is left to the animation listener.
		// Other cases resize the view now.
		if (volume != 0 && isAnimation) {
			// do nothing 第一圈一个一个变大，直到最大值时从0开始，
		} else {
			// 音量模拟圈同步变化
			ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
			layoutParams.height = newLength;
			layoutParams.width = newLength;
			imageView.setLayoutParams(layoutParams);
		}

		// 图标播放动画
		float fromX = 1f;
		float toX = 1f;
		float fromY = 1f;
		float toY = 1f;
		// When growing, the scale goes from old/new up to 1. When shrinking, it goes from 1 down
		// to new/old. Since the listener sets the new size at start, a grow from 100 to 150 begins
		// visually at 100.
		if (oldLength < newLength) {
			fromX = (float) oldLength / (float) newLength;
			fromY = (float) oldLength / (float) newLength;
		} else {
			toX = (float) newLength / (float) oldLength;
			toY = (float) newLength / (float) oldLength;
		}
		// The constructor clears and starts the animation itself, so no reference is kept.
		new VolumeViewAnimation(fromX, toX, fromY, toY, imageView, newLength);
	}

	private int getNewLength(int newVolume) {
		refreshLength();
		if (newVolume > mMaxVolume) {
			mMaxVolume = newVolume;
		}
		// Maps volume 0..mMaxVolume linearly onto mic height..group height. For example, mic 60,
		// group 200, max 18 and volume 9 give 140*9/18+60 = 130, and volume 0 gives 60.
		int length = (mMaxLengthVolumeView - mLengthMic) * newVolume
				/ mMaxVolume + mLengthMic;
		return length;
	}

	public void refreshLength() {
		// Heights are 0 before layout, so each one is read again on every call until it is
		// positive.
		if (mMaxLengthVolumeView <= 0) {
			mMaxLengthVolumeView = findViewById(R.id.voiceToTextVoiceGroup)
					.getHeight();
		}
		if (mLengthMic <= 0) {
			mLengthMic = findViewById(R.id.voiceToTextMic).getHeight();
		}
	}

	public void startVoiceAnimation() {
		// The first call creates the handler, enables it and sends the first message. Later calls
		// only re-enable it, because its message loop never stops posting.
		if (mVoiceAnimationHandler == null) {
			mVoiceAnimationHandler = new VoiceAnimationHandler();
			mVoiceAnimationHandler.run();
			mVoiceAnimationHandler.start();
		}else{
			mVoiceAnimationHandler.run();
		}
	}
	
	public void stopVoiceAnimation() {
		if (mVoiceAnimationHandler != null) {
			// This only clears the flag, and the loop keeps posting every 215 ms.
			// cancelVoiceAnimation is what removes the pending messages.
			mVoiceAnimationHandler.stop();
		}
	}

	public void cancelVoiceAnimation() {
		if (mVoiceAnimationHandler != null) {
			mVoiceAnimationHandler.removeMessages(mVoiceAnimationHandler.MESSAGE_WHAT);
		}
	}
	
	/**
	 * Message loop for the pulsing ring. The run flag decides whether a frame is drawn, and
	 * MESSAGE_WHAT tags every message so that all of them can be removed.
	 */
	public class VoiceAnimationHandler extends Handler {
		public boolean run = false;
		public final int MESSAGE_WHAT = 2;
		private int mMaxVoiceAnimationCount = 4;
		private int mVoiceAnimationCount = 0;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (run) {
				// The count cycles 0..4, so with a max of 18 the frames are volumes 0, 4, 9, 13,
				// 18. Volume 0 resets the ring to mic size before it grows again.
				mVoiceAnimationCount = mVoiceAnimationCount
						% (mMaxVoiceAnimationCount + 1);
				int newVolume = mMaxVolume * mVoiceAnimationCount
						/ mMaxVoiceAnimationCount;
				refreshVolumeView(newVolume, true);
				mVoiceAnimationCount++;
			}
			// Reschedules even when run is false, so the loop keeps running between speech
			// sessions.
			sendMessageDelayed(Message.obtain(this, MESSAGE_WHAT), 215);
		}

		public void run() {
			this.run = true;
		}

		public void stop() {
			this.run = false;
		}

		public void start() {
			sendMessage(Message.obtain(this, MESSAGE_WHAT));
		}
	}

	public class VolumeViewAnimation extends ScaleAnimation implements Animation.AnimationListener{
		private View mView;
		private int mLength;

		public VolumeViewAnimation(float fromX, float toX,float fromY,float toY, ImageView view , int length) {
			// Scales around the view's center (pivot 0.5, 0.5) over 200 ms.
			super(fromX, toX,
					fromY, toY,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			this.mView = view;
			this.mLength = length;
			setDuration(200);
			setStartOffset(0);
			setAnimationListener(this);
			clearOldAnimation();
			startAnimation();
		}
		
		public void startAnimation() {
			// Wrapped in a set with fillAfter so that the end scale stays after the animation
			// finishes.
			AnimationSet sAnimationSet = new AnimationSet(true);
			sAnimationSet.addAnimation(this);
			sAnimationSet.setFillBefore(false);
			sAnimationSet.setFillAfter(true);
			mView.startAnimation(sAnimationSet);
		}
		
		public void clearOldAnimation() {
			Animation oldAnimation = mView.getAnimation();
			if (oldAnimation!=null) {
				oldAnimation.cancel();
				mView.clearAnimation();
			}
		}

		@Override
		public void onAnimationStart(Animation animation) {
			// Applies the target size when the animation starts, so the scale factors from
			// refreshVolumeView are relative to the new size.
			ViewGroup.LayoutParams layoutParams = mView.getLayoutParams();
			layoutParams.height = mLength;
			layoutParams.width = mLength;
			mView.setLayoutParams(layoutParams);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
	}
}
