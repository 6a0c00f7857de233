package cn.lormeza.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.provider.ContactsContract.Intents.Insert;
import android.text.ClipboardManager;
import android.text.TextUtils;

import cn.lormeza.note.ui.WizWindow;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.WizMisc;

/**
 * Shows the email address of one knowledge base and lets the user copy it or add it as a contact.
 */
public class KbMyWizEmailSettingActivity extends WizBasePreferenceActivity
		implements Preference.OnPreferenceClickListener {

	public static final int ACTIVITY_ID = WizMisc.getActivityId();

	private String mKbMyWizEmail;

	private final String mKeyOfEmailValue = "mywizemail_setting_email_value";
	private final String mKeyOfEmailCopy = "mywizemail_setting_copy";
	private final String mKeyOfEmailAdd2Accounts = "mywizemail_setting_add_2_accounts";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.wiz_my_wiz_email_setting);
		init();
	}

	public void init() {
		getSupportActionBar().setTitle(R.string.mywizemail_setting_category);
		initKbMyWizEmail();
		Preference emailValue = findPreference(mKeyOfEmailValue);
		emailValue.setSummary(mKbMyWizEmail);
		Preference emailCopy = findPreference(mKeyOfEmailCopy);
		emailCopy.setOnPreferenceClickListener(this);
		Preference emailAdd2Accounts = findPreference(mKeyOfEmailAdd2Accounts);
		emailAdd2Accounts.setOnPreferenceClickListener(this);
	}

	public static void start(Activity ctx, String kbGuid) {
		Intent intent = new Intent(ctx, KbMyWizEmailSettingActivity.class);
		intent.putExtra("KB_GUID", kbGuid);
		ctx.startActivityForResult(intent, ACTIVITY_ID);
	}

	private String getKbGuid() {
		return getIntent().getStringExtra("KB_GUID");
	}

	private void initKbMyWizEmail() {
		// Read once at init, so later changes to the database are not reflected on screen.
		mKbMyWizEmail = getWizKb().mywizEmail;
	}

	/**
	 * Opens the database for the current user and the KB_GUID extra on every call.
	 */
	private WizObject.WizKb getWizKb() {
		WizDatabase database = WizDatabase.getDb(this,
				WizAccountSettings.getUserId(this), getKbGuid());
		return database.getKb();
	}

	private String getAccountsName() {
		WizObject.WizKb kb = getWizKb();
		String name = kb.name;
		String end = getString(R.string.mywizemail_setting_category);
		// The contact name is formatted from the knowledge base name plus the category label.
		return getString(R.string.title_mywizemail, name, end);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (TextUtils.equals(key, mKeyOfEmailCopy)) {
			copyToClipboard();
		} else if (TextUtils.equals(key, mKeyOfEmailAdd2Accounts)) {
			addAccounts();
		}
		// Returns false for both keys.
		return false;
	}

	public void copyToClipboard() {
		ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setText(mKbMyWizEmail);

		WizWindow.showMessage(this, R.string.prompt_copied_to_clipboard);
	}

	public void addAccounts() {
		// Each setType replaces the previous type, so only the raw_contact type is actually sent.
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType("vnd.android.cursor.dir/person");
		intent.setType("vnd.android.cursor.dir/contact");
		intent.setType("vnd.android.cursor.dir/raw_contact");

		intent.putExtra(Insert.NAME, getAccountsName());
		intent.putExtra(Insert.EMAIL, mKbMyWizEmail);

		startActivity(intent);
	}
}
