/*
 * Collects a feedback message and a contact email, checks the email, then sends a report in the
 * background through the XML-RPC server singleton. On start, the contact field is filled with the
 * stored account user id and the log checkbox is ticked. The send menu item copies both text
 * fields into member fields, and the background work reads those fields, so the copy must happen
 * before sendFeedbackThread is called. The report carries the device model, the OS release, the
 * client version and the email, and adds the exception log file's text when the box is ticked. On
 * success it shows a toast and finishes the activity; on failure it writes the exception to the
 * log file.
 */
package cn.lormeza.note;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.note.ui.WizLoading;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizLogger;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.HTMLUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;

public class SendFeedbackActivity extends WizBaseActivity implements View.OnClickListener {

	private EditText mFeedBackContentView;
	private String mFeedbackContent;

	private EditText mContactInformationView;
	private String mContactInformation;

	private String mSendInfo;
	private CheckBox mLogCheck;

	public static void start(Context context) {
		Intent intent = new Intent(context, SendFeedbackActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_feedback);
		setTitle(R.string.send_feedback_title);
		initViewAndLog();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The string resource id is also used as the menu item id, and onOptionsItemSelected
		// matches on that same value.
		MenuItem itemSettings = menu.add(Menu.NONE, R.string.action_send, Menu.NONE, R.string.action_send);
		itemSettings.setIcon(R.drawable.icon_action_send);
		itemSettings.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.string.action_send: {
			// The copies are made here because the worker reads mFeedbackContent and
			// mContactInformation, not the views. An empty contact shows a toast, and a non-empty
			// one that fails verifyEmail shows a dialog; both return true, so nothing is sent. An
			// empty feedback body is still allowed.
			mFeedbackContent = mFeedBackContentView.getText().toString();
			mContactInformation = mContactInformationView.getText().toString();
			if (TextUtils.isEmpty(mContactInformation)) {
				ToastUtil.showShortToast(this, R.string.send_feedback_input_infromation);
				return true;
			}
            if (!HTMLUtil.verifyEmail(mContactInformation)) {
				WizDialogHelper.showOneOkWizDialog(mActivity, R.string.tip_feedback_invalid_email, null);
                return true;
            }
			sendFeedbackThread();
			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	private void initViewAndLog() {
		mFeedBackContentView = (EditText) findViewById(R.id.send_feedback_content);
		mContactInformationView = (EditText) findViewById(R.id.send_feedback_contact_information);
		TextView logTypeTextView = (TextView) findViewById(R.id.feedback_log_type);
		mLogCheck = (CheckBox) findViewById(R.id.feedback_log_check);
		// The log attachment is on by default, and tapping the surrounding row in onClick turns it
		// on or off.
		mLogCheck.setChecked(true);
		findViewById(R.id.feedback_log_check_layout).setOnClickListener(this);
		// The contact field starts as the stored user id, which must still pass the email check
		// before anything is sent.
		mContactInformationView.setText(getUserId_2());
		logTypeTextView.setText(R.string.activity_log);
	}

	private String getUserId_2() {
		return WizAccountSettings.getUserId(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A tap anywhere on the row flips the checkbox's current state.
		case R.id.feedback_log_check_layout: {
			if (mLogCheck.isChecked()) {
				mLogCheck.setChecked(false);
			} else {
				mLogCheck.setChecked(true);
			}
			break;
		}
		}
	}

	/**
	 * WizAsyncAction runs work off the UI thread, then calls onEnd after a normal return or
	 * onException if work throws.
	 */
	private void sendFeedbackThread() {
		WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {

			@Override
			public Object work(WizAsyncAction.WizAsyncActionThread owner, Object data) throws Exception {
				try {
					String model = "Device Name : " + android.os.Build.MODEL + "\n";
					String version = "Device Version : " + android.os.Build.VERSION.RELEASE + "\n";
					String clientVersion = "Client Version : " + WizLogger.getVersionName(SendFeedbackActivity.this) + "\n";
					String email = "Email : " + mContactInformation + "\n";
					WizLoading.showLoading(SendFeedbackActivity.this, R.string.send_feedback_progress);
					// The report is built as "Device Name : …\nDevice Version : …\nClient Version
					// : …\nEmail : …\n", then a dashed separator line, then the feedback text,
					// with "\n" and the log text added only when the box is ticked.
					if (mLogCheck.isChecked()) {
						String logContent = FileUtil.loadTextFromFile(Logger.getExceptionLogFile(mActivity).getAbsolutePath());

						mSendInfo = model + version + clientVersion + email + "---------------------------\n" + mFeedbackContent + "\n" + logContent;
					} else {
						mSendInfo = model + version + clientVersion + email + "---------------------------\n" + mFeedbackContent;
					}
					String clientNoteVersion = WizLogger.getVersionName(SendFeedbackActivity.this);
					WizASXmlRpcServer.getInstance().sendFeedback(mSendInfo, mContactInformation, clientNoteVersion);
				} catch (Exception e) {
					e.printStackTrace();
					// Rethrowing after the stack trace is printed sends control to onException
					// instead of onEnd.
					throw e;
				}
				return null;
			}

			@Override
			public void onEnd(Object data, Object result) {
				WizLoading.dismissLoading();
				ToastUtil.showShortToast(SendFeedbackActivity.this, R.string.send_feedback_finish);
				SendFeedbackActivity.this.finish();
			}

			@Override
			public void onException(Object data, Exception e) {
				// After a failure the activity stays open with the user's text intact, and no
				// toast is shown.
				WizLoading.dismissLoading();
				Logger.printExceptionToFile(e);
			}
		});
	}
}
