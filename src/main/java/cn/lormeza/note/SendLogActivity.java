/*
 * Shows the app's exception log file and lets the user copy it, email it or delete it. onCreate
 * locates the file and starts a background read while a loading indicator shows, and the text
 * reaches the TextView when the read ends. Copy, send and clear each return early when the file
 * does not exist.
 */
package cn.lormeza.note;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.note.ui.WizLoading;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizLogger;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.Logger;

import java.io.File;

public class SendLogActivity extends WizBaseActivity {
	private TextView mLogContentView;
	private File mLogFile;
	private String mLogContent;




	/**
	 * Set in onDestroy so that the read callback does not touch the view after the activity is
	 * gone.
	 */
	private boolean isDestoryed = false;

	/**
	 * Deletes the file and blanks the view; mLogContent keeps the old text, but copyText then does
	 * nothing because the file no longer exists.
	 */
	private void clear() {
		if(! mLogFile.exists()){
			return;
		}
		FileUtil.deleteFile(mLogFile);
		mLogContentView.setText("");
	}

	private void copyText() {
		if(! mLogFile.exists()){
			return;
		}
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("log", mLogContent);
		clipboard.setPrimaryClip(clip);
	}

	private void readTextFromFile() {
		WizLoading.showLoading(this, R.string.hint_loading);
		// The file is read off the UI thread; onEnd dismisses the loading indicator even after
		// destruction and only then returns before touching the view.
		WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
			@Override
			public Object work(WizAsyncAction.WizAsyncActionThread asyncActionThread, Object data) throws Exception {
				mLogContent = FileUtil.loadTextFromFile(mLogFile.getAbsolutePath());
				return mLogContent;
			}

			@Override
			public void onEnd(Object data, Object exception) {
				WizLoading.dismissLoading();
				if(isDestoryed){
					return;
				}
				mLogContentView.setText(mLogContent);
			}

			@Override
			public void onException(Object data, Exception e) {
				// A failed read only hides the indicator and leaves the view empty.
				WizLoading.dismissLoading();
			}
		});
	}

	private void send() {
		if(! mLogFile.exists()){
			return;
		}
		// The message text carries the app version name and the Android release, and the log file
		// is passed along with it.
		WizLocalMisc.sendEmail(this, String.format("WizNote Version : %s\nAndroid Version : %s\n\n",
				WizLogger.getVersionName(SendLogActivity.this), Build.VERSION.RELEASE), mLogFile);
	}

	public static void start(Context context) {
		Intent intent = new Intent(context, SendLogActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_log);
		mLogContentView = (TextView) findViewById(R.id.logContent);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}
		mLogFile = Logger.getExceptionLogFile(this);
		readTextFromFile();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Order values 1, 3 and 5 keep copy, send and clear in that order in the overflow menu.
		menu.add(Menu.NONE, R.string.action_copy,1, R.string.action_copy).
				setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(Menu.NONE, R.string.action_send,3, R.string.action_send).
				setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(Menu.NONE, R.string.action_clear,5, R.string.action_clear).
				setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected void onDestroy() {
		this.isDestoryed = true;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
			case android.R.id.home:
				finish();
				break;
			case R.string.action_copy:
				copyText();
				break;
			case R.string.action_send:
				send();
				break;
			case R.string.action_clear:
				clear();
				break;
		}
		// Handled items still fall through to the superclass, and its result is returned.
		return super.onOptionsItemSelected(item);
	}
}
