/*
 * Opens a single-field text editor filled from the launching intent and returns the trimmed text
 * to the caller under the request code ACTIVITY_ID. The caller launches it with startForResult and
 * reads the reply with getText, because the result reuses the same "text" extra; the soft keyboard
 * is hidden on every exit path.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import android.view.Menu;
import android.view.MenuItem;

public class EditTextActivity extends WizBaseActivity {

	/**
	 * Request code passed to startActivityForResult, so the caller's onActivityResult can tell
	 * this editor's reply apart from others.
	 */
	public final static int ACTIVITY_ID = WizMisc.getActivityId();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_text);

		init();
	}

	private void init() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		EditText editText = getEditText();
		editText.setText(getText(getIntent()));
		editText.requestFocus(View.FOCUS_RIGHT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			WizSystemSettings.hideSoftInputWindow(this, getEditText(),
					findViewById(R.id.edit_text_view));
			this.finish();
			break;
		// R.string.ok also serves as the menu item id set in onCreateOptionsMenu. Leaving through
		// home finishes without setResult, so the caller gets the default canceled result.
		case R.string.ok:
			WizSystemSettings.hideSoftInputWindow(this, getEditText(),
					findViewById(R.id.edit_text_view));
			onSuccess();
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			WizSystemSettings.hideSoftInputWindow(this, getEditText(),
					findViewById(R.id.edit_text_view));
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.string.ok, 0, R.string.ok)
				.setIcon(R.drawable.icon_action_ok)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * @param enableReturnEmptyText
	 *            允许返回 空白文本
	 * */
	public static void startForResult(Activity ctx, String text,
			boolean enableReturnEmptyText) {
		Intent intent = new Intent(ctx, EditTextActivity.class);
		intent.putExtra("text", text);
		intent.putExtra("enableReturnEmptyText", enableReturnEmptyText);
		ctx.startActivityForResult(intent, ACTIVITY_ID);
	}

	/**
	 * The request and the reply use the same key, so both init and the caller's onActivityResult
	 * can read through this method.
	 */
	public static String getText(Intent intent) {
		return intent.getStringExtra("text");
	}

	private boolean isEnableReturnEmptyText() {
		return getIntent().getBooleanExtra("enableReturnEmptyText", false);
	}

	private EditText getEditText() {
		return (EditText) findViewById(R.id.edit_text);
	}

	private void onSuccess() {
		// Trimming makes whitespace-only input count as empty: "  " becomes "", and unless the
		// empty-text flag was set, only a toast is shown and the screen stays open.
		String text = getEditText().getText().toString().trim();
		if (!isEnableReturnEmptyText() && text.length() == 0) {
			ToastUtil.showShortToast(EditTextActivity.this,
					R.string.error_message_no_content);
		} else {
			// The launching intent is reused as the result, so it also carries back the
			// enableReturnEmptyText extra; only "text" is overwritten.
			Intent intent = getIntent();
			intent.putExtra("text", text);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

}
