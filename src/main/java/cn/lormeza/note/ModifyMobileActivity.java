/*
 * Binds or changes the account's mobile number through a verification code. The screen is filled
 * from the user info in the local database. The user picks an area code from a list or types one,
 * taps send to ask the server for a code, then confirms with the done action. sendCode and
 * verifyCode both join area code and number into one string, leaving out the default +86. After a
 * successful send, a Timer runs a countdown that keeps the send button disabled, and onDestroy
 * cancels it. A successful check refreshes user info from the server and returns RESULT_OK to the
 * caller.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.lormeza.note.sdk.ResourceUtils;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.exception.ReturnCodeException;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.NetworkUtil;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ModifyMobileActivity extends WizBaseActivity{
	private TextView mAreaCode, mSendCode;
	private WizDatabase mDb;
	/**
	 * Timer of the latest send-code countdown; cancelled and cleared in onDestroy.
	 */
	private Timer mTimer;
	/**
	 * Set while a verifyCode request is pending; every exit path, early or asynchronous, sets it
	 * back to false.
	 */
	private boolean verifying = false;
	/**
	 * With this area code the number is sent bare, e.g. "12345"; with "+852" it is sent as
	 * "+852-12345".
	 */
	private static final String CHINA_CODE="+86";
	private EditText mMobile, mVerifyCode;
	/**
	 * Request code passed by both start overloads to startActivityForResult.
	 */
	public static final int ACTIVITY_ID = WizMisc.getActivityId();

	public static void start(Fragment fragment) {
		fragment.startActivityForResult(new Intent(fragment.getActivity(), ModifyMobileActivity.class), ACTIVITY_ID);
	}
	public static void start(Activity activity){
		activity.startActivityForResult(new Intent(activity, ModifyMobileActivity.class), ACTIVITY_ID);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_account_mobile);
		init();
	}

	@Override
	protected void onDestroy() {
		// Stops further ticks, which would otherwise keep posting label updates to this activity
		// after it is destroyed.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		super.onDestroy();
	}
	private void init() {
		mMobile = (EditText) findViewById(R.id.accountMobile);
		mVerifyCode = (EditText) findViewById(R.id.verifyCode);
		mSendCode = (TextView) findViewById(R.id.sendCode);
		mSendCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendCode();
			}
		});
		mAreaCode = (TextView) findViewById(R.id.areaCode);
		mAreaCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				chooseAreaCode();
			}
		});
		// Opens the database for the saved user id to read the currently stored mobile.
		mDb = WizDatabase.getDb(this, WizAccountSettings.getUserId(this), null);
		WizObject.WizUserInfo userInfo = mDb.getUserInfo();
    // Falls back to +86 with an empty number field when no mobile is bound or stored.
    if (!userInfo.isBindMobile() || TextUtils.isEmpty(userInfo.mobile)) {
      mAreaCode.setText(CHINA_CODE);
    }else{
      // Mirrors the joined form built when sending: "+852-12345678" splits into area "+852" and
      // number "12345678". A value without a dash, such as "12345678", is taken as a +86 number.
      String[] codes = userInfo.mobile.split("-");
      if (codes.length == 1) {
        mAreaCode.setText(CHINA_CODE);
        mMobile.setText(codes[0]);
      }else{
        mAreaCode.setText(codes[0]);
        mMobile.setText(codes[1]);
      }
    }
		setTitle(R.string.phone_number);
	}

	private void chooseAreaCode(){
		final String[] items = new String[]{getString(R.string.china), getString(R.string.russia), getString(R.string.hong_kong), getString(R.string.united_states), getString(R.string.singapore), getString(R.string.manual)};
		// Matches items by index. "-1" is not an area code but marks the manual row, which opens
		// showInputCodeDialog instead of setting the label.
		final String[] itemValues = new String[]{"+86","+7","+852","+1","+65","-1"};
		new AlertDialog.Builder(this, R.style.Theme_Wiz_Dialog).setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int position) {
					String value = itemValues[position];
					if (TextUtils.equals(value, "-1")){
						showInputCodeDialog();
					}else{
						mAreaCode.setText(value);
					}
				}
		}).show();
	}
	
	private void showInputCodeDialog() {
    View contentView = View.inflate(this, R.layout.dialog_enter_text, null);
    final EditText editText= (EditText) contentView.findViewById(R.id.dialog_name_editText);
		// Digits only; the plus sign is added in the listener below, so typing 44 sets the area
		// code to "+44".
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
    WizDialogHelper.createAlertDialogBySoftInputWindow(this,
        R.string.app_name,
        contentView,
        editText,
        new WizDialogHelper.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            String name = editText.getText().toString();
            // Empty input leaves the area code unchanged.
            if (TextUtils.isEmpty(name)) {
              return;
            }
						String code = "+"+name;
						mAreaCode.setText(code);
              dialog.cancel();
          }
        }, new WizDialogHelper.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).show();
 }
	
	private void sendCode(){
		final String mobile = mMobile.getText().toString();
		final String areaCode = mAreaCode.getText().toString();
		// Checked before the network test, so a missing number is reported even when offline.
		if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(areaCode)){
			ToastUtil.showShortToast(ModifyMobileActivity.this, R.string.invalid_phone_number_format);
			return;
		}
		// 检查网络是否可用
		if (!NetworkUtil.isOnline()) {
			ToastUtil.showShortToast(ModifyMobileActivity.this, R.string.err_network_unavailable);
			return;
		}
	    WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, JSONObject>() {
	      @Override
	      public JSONObject work(WizAsyncAction.WizAsyncActionThread thread, Object input) throws Exception {
	        WizASXmlRpcServer xmlRpcServer = WizASXmlRpcServer.getInstance();
					StringBuilder mobileNum = new StringBuilder();
					// TextUtils.equals compares the label text exactly, so a manually entered
					// "+86" is also left off the joined number.
					if (!TextUtils.equals(areaCode, CHINA_CODE)){
						mobileNum.append(areaCode);
						mobileNum.append("-");
					}
					mobileNum.append(mobile);
					xmlRpcServer.verifyMobile(mobileNum.toString());
	        return null;
	      }
	      @Override
	      public void onEnd(Object input, JSONObject result) {
	        ToastUtil.showShortToast(ModifyMobileActivity.this, R.string.send_feedback_finish);
					mSendCode.setEnabled(false);
					// The countdown value lives in the button's tag under the app_name key rather
					// than in a field; each tick reads and rewrites it.
					mSendCode.setTag(R.string.app_name, 60);
					mSendCode.setTextColor(ResourceUtils.getColor(getApplicationContext(), R.attr.colorWizPrimaryText));
					final Timer timer = new Timer();
					mTimer = timer;
					// Fires at once and then every 1000 ms. Each tick moves to the UI thread
					// through runOnUiThread before touching the button.
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							ModifyMobileActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The label shows the value before it is decremented. The
									// first tick shows (60)s and leaves 59 in the tag. The 60th
									// tick, about 59 s after the send, brings seconds to 0,
									// restores the plain label and colour, re-enables the button
									// and cancels the timer.
									int seconds = (int) mSendCode.getTag(R.string.app_name);
									mSendCode.setText(String.format("(%s)s %s", seconds, getString(R.string.send_code)));
									seconds -= 1;
									if (seconds == 0) {
										mSendCode.setEnabled(true);
										mSendCode.setTextColor(getResources().getColor(R.color.wiz_blue));
										mSendCode.setText(R.string.send_code);
										timer.cancel();
									} else {
										mSendCode.setTag(R.string.app_name, seconds);
									}
								}
							});
						}
					}, 0, 1000);
	      }
	      @Override
	      public void onException(Object input, Exception e) {
	        // Return code 31013 is shown as phone_number_registed and 429 as try_too_much; an
	        // exception that is not a ReturnCodeException shows its own message.
	        if (e instanceof ReturnCodeException) {
	          if (((ReturnCodeException) e).getCode() == 31013) {
	            ToastUtil.showShortToast(ModifyMobileActivity.this, R.string.phone_number_registed);
	          } else if (((ReturnCodeException) e).getCode() == 429) {
	            ToastUtil.showShortToast(ModifyMobileActivity.this, R.string.try_too_much);
	          }
	        } else {
	          ToastUtil.showShortToast(ModifyMobileActivity.this, e.getMessage());
	        }
	      }
	    });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Same pattern as the other screens: the drawable value is the item id matched in
		// onOptionsItemSelected.
		menu.add(0, R.drawable.icon_action_done, 0, R.string.setting_widget_ok)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.drawable.icon_action_done) {
			verifyCode();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 校验验证码，成功后刷新用户信息并返回
	 */
	private synchronized void verifyCode() {
		// The synchronized method and the verifying flag together make a tap while a request is
		// pending return at once.
		if (verifying){
			return;
		}
		verifying = true;
		final String mobile = mMobile.getText().toString();
		final String areaCode = mAreaCode.getText().toString();
		final String verifyCode = mVerifyCode.getText().toString();
		if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(areaCode)) {
			verifying = false;
			ToastUtil.showShortToast(ModifyMobileActivity.this, R.string.invalid_phone_number_format);
			return;
		}
		// The code must be exactly 6 characters, so "12345" or "1234567" is rejected before any
		// network call.
		if (TextUtils.isEmpty(verifyCode) || verifyCode.length() != 6) {
			verifying = false;
			ToastUtil.showShortToast(ModifyMobileActivity.this, R.string.invalid_code_format);
			return;
		}
		// 检查网络是否可用
		if (!NetworkUtil.isOnline()) {
			verifying = false;
			ToastUtil.showShortToast(ModifyMobileActivity.this, R.string.err_network_unavailable);
			return;
		}
	    WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, JSONObject>() {
	      @Override
	      public JSONObject work(WizAsyncAction.WizAsyncActionThread<Object, JSONObject> thread, Object input) throws Exception {
	        WizASXmlRpcServer xmlRpcServer = WizASXmlRpcServer.getInstance();
					StringBuilder mobileNum = new StringBuilder();
					if (!TextUtils.equals(areaCode, CHINA_CODE)){
						mobileNum.append(areaCode);
						mobileNum.append("-");
					}
					mobileNum.append(mobile);
	        // updateUserInfo runs only if verifyCode returned without throwing; an exception from
	        // either call goes to onException.
	        xmlRpcServer.verifyCode(mobileNum.toString(), verifyCode);
	        xmlRpcServer.updateUserInfo();
	        return null;
	      }
	      @Override
	      public void onEnd(Object input, JSONObject result) {
					verifying = false;
	        ToastUtil.showShortToast(ModifyMobileActivity.this, R.string.modify_success);
	        // Lets the caller that started this screen with ACTIVITY_ID see that the number was
	        // changed before this activity closes.
	        setResult(RESULT_OK);
	        finish();
	      }
	      @Override
				public void onException(Object input, Exception e) {
	        verifying = false;
					if (e instanceof ReturnCodeException) {
						int errorCode = ((ReturnCodeException) e).getCode();
						// Return code 366 is shown as expired_code.
						if (errorCode == 366) {
							ToastUtil.showShortToast(ModifyMobileActivity.this, R.string.expired_code);
						}
					} else {
						ToastUtil.showShortToast(ModifyMobileActivity.this, e.getMessage());
					}
				}
	    });
	}
}
