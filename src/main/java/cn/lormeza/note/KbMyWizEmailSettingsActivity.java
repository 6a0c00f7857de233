/*
 * Shows a knowledge base's mywiz email address as a three-row key/value list and lets the user
 * copy it or add it as a contact. The KB guid arrives in the intent from start. The email is read
 * once from that KB's database in init, before the base builds the rows from getElements, and row
 * clicks are matched on the key ids.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract.Intents.Insert;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.AdapterView;

import cn.lormeza.note.sdk.WizCommonAdapter;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

public class KbMyWizEmailSettingsActivity extends WizBaseKeyValueActivity {

	public static final int ACTIVITY_ID = WizMisc.getActivityId();

	private String mKbMyWizEmail;

	/** Row ids: the string of each row's key, as WizKeyValue(Context, int, ...) takes it. */
	private final int mKeyOfEmailValue = R.string.mywizemail_setting_category;
	private final int mKeyOfEmailCopy = R.string.mywizemail_setting_copy;
	private final int mKeyOfEmailAdd2Accounts = R.string.mywizemail_setting_add_2_accounts;

	/**
	 * Runs from the base onCreate, after the content view is set. The email is read before the
	 * base loads the rows.
	 */
	@Override
	public void init() {
		getSupportActionBar().setTitle(R.string.mywizemail_setting_category);
		initKbMyWizEmail();
		super.init();
	}

	@Override
	protected WizCommonAdapter.WizKeyValue[] getElements() {
		// Only the first row shows a value, the stored email; the copy and add rows are actions
		// with empty values.
		return new WizCommonAdapter.WizKeyValue[] {
				new WizCommonAdapter.WizKeyValue(this, mKeyOfEmailValue, mKbMyWizEmail, false),
				new WizCommonAdapter.WizKeyValue(this, mKeyOfEmailCopy, "", false),
				new WizCommonAdapter.WizKeyValue(this, mKeyOfEmailAdd2Accounts, "", false) };
	}

	@Override
	protected View getHeaderView() {
		return null;
	}

	@Override
	protected View getFooterView() {
		return null;
	}

	public static void start(Activity ctx, String kbGuid) {
		Intent intent = new Intent(ctx, KbMyWizEmailSettingsActivity.class);
		intent.putExtra("KB_GUID", kbGuid);
		ctx.startActivityForResult(intent, ACTIVITY_ID);
	}

	private String getKbGuid() {
		return getIntent().getStringExtra("KB_GUID");
	}

	private void initKbMyWizEmail() {
		// Loaded once; copy and add both use this cached value instead of reading the database
		// again.
		mKbMyWizEmail = getWizKb().mywizEmail;
	}

	private WizObject.WizKb getWizKb() {
		// Opens the database for the current user id from account settings and the guid from the
		// intent; getAccountsName calls this again.
		WizDatabase database = WizDatabase.getDb(this,
				WizAccountSettings.getUserId(this), getKbGuid());
		return database.getKb();
	}

	private String getAccountsName() {
		WizObject.WizKb kb = getWizKb();
		String name = kb.name;
		String end = getString(R.string.mywizemail_setting_category);
		// The contact name is title_mywizemail formatted with the KB name and the category label.
		return getString(R.string.title_mywizemail, name, end);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A click on the email row matches neither key and does nothing.
		if (id == mKeyOfEmailCopy) {
			copyToClipboard();
		} else if (id == mKeyOfEmailAdd2Accounts) {
			addAccounts();
		}
	}

	public void copyToClipboard() {
		ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setText(mKbMyWizEmail);

		ToastUtil.showShortToast(this, R.string.prompt_copied_to_clipboard);
	}

	public void addAccounts() {
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType("vnd.android.cursor.dir/person");
		intent.setType("vnd.android.cursor.dir/contact");
		intent.setType("vnd.android.cursor.dir/raw_contact");

		// The contacts insert screen opens with the KB-derived name and the email filled in.
		intent.putExtra(Insert.NAME, getAccountsName());
		intent.putExtra(Insert.EMAIL, mKbMyWizEmail);

		startActivity(intent);
	}
}
