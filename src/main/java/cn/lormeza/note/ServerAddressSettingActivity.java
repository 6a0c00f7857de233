/*
 * Lets the user enter a server address and returns it to the caller in a normalized form. On
 * creation it fills the field with the address saved for the user id passed in the "UserId" extra,
 * if one is saved. The OK button and the action-bar save button both call saveServerAddress. It
 * normalizes the text and finishes with RESULT_OK and a "ServerAddress" extra, or shows a toast
 * and stays open when the address is malformed. The caller reads the address with the static
 * getStandardServerAddress(Intent).
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.WizActionBarHelper;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.WizMisc;

import androidx.appcompat.app.ActionBar;
import android.view.MenuItem;

import java.net.MalformedURLException;

public class ServerAddressSettingActivity extends WizBaseActivity {
  public static final int ACTIVITY_ID = WizMisc.getActivityId();

  private EditText mServerAddressView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_server_address_setting);
    initActionBar();
    this.mServerAddressView = (EditText) this.findViewById(R.id.server_address_setting_address);
    // Must run after mServerAddressView is found, since it writes into that field.
    setServerAddressIfUserIdHasSet();
    findViewById(R.id.server_address_setting_ok).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        saveServerAddress();
      }
    });
    // Opens a fixed informational page in WebViewActivity; the address entered here is not used.
    findViewById(R.id.server_address_setting_more).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        WebViewActivity.start(ServerAddressSettingActivity.this,
            getString(R.string.wiz_note_business), "http://app-host.example/biz.html");
      }
    });
  }

  private void setServerAddressIfUserIdHasSet() {
    String userId = this.getUserId_2();
    // A null, empty or whitespace-only user id skips prefilling, so the field keeps its layout
    // default.
    if (userId != null) {
      userId = userId.trim();
      if (!TextUtils.isEmpty(userId)) {
        // Passes null as the default, so a user id with no saved address leaves the field
        // unchanged.
        String serverAddress = WizSystemSettings.getServerAddress(this, userId, null);
        if (!TextUtils.isEmpty(serverAddress)) {
          mServerAddressView.setText(serverAddress);
        }
      }
    }
  }

  public void initActionBar() {
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowTitleEnabled(true);
    WizActionBarHelper.setBackgroundDrawable(getSupportActionBar(), this,
        R.color.wiz_actionbar_background_without_divider);

    // The custom view is placed at the right of the action bar, only as wide as its content and
    // the full bar height.
    ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
        ActionBar.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER);
    View customNav = LayoutInflater.from(this).inflate(
        R.layout.actionbar_header_with_right_save_button, null);
    actionBar.setCustomView(customNav, lp);
    actionBar.setDisplayShowCustomEnabled(true);

    // The save button lives in the custom action-bar view, so this lookup works only after
    // setCustomView above.
    findViewById(R.id.action_bar_header_save_button).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            saveServerAddress();
          }
        });
    actionBar.setTitle(R.string.configure_the_server_address);
  }

  private void saveServerAddress() {
    // Surrounding spaces are trimmed before the address is normalized.
    String url = this.mServerAddressView.getText().toString().trim();
    try {
      // If this throws MalformedURLException, the result is not set and the activity stays open
      // showing the toast.
      url = WizSystemSettings.getStandardServerAddress(url);
      Intent intent = new Intent();
      intent.putExtra("ServerAddress", url);
      this.setResult(RESULT_OK, intent);
      this.finish();
    } catch (MalformedURLException e) {
      e.printStackTrace();
      ToastUtil.showShortToast(this, R.string.tip_server_address_not_valid);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The up arrow finishes without setting a result; every item returns true, so all menu
    // selections are consumed here.
    switch (item.getItemId()) {
      case android.R.id.home:
        this.finish();
        break;
    }
    return true;
  }

  public static void startForResult(Activity activity, String userId) {
    Intent intent = new Intent(activity, ServerAddressSettingActivity.class);
    // The "UserId" key must match the one read in getUserId_2.
    intent.putExtra("UserId", userId);
    activity.startActivityForResult(intent, ACTIVITY_ID);
  }

  public String getUserId_2() {
    return this.getIntent().getStringExtra("UserId");
  }
  
  /**
   * Reads the address already normalized by saveServerAddress; returns null when the extra is
   * absent.
   */
  public static String getStandardServerAddress(Intent data) {
    return data.getStringExtra("ServerAddress");
  }
}
