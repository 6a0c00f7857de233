/*
 * Shows the user's mail-in address as two rows, one adding it to contacts and one copying it to
 * the clipboard, with a fixed footer layout and no header. The address comes from the intent extra
 * set by start and is read in onCreate. Each row's id, taken from the constants, decides its
 * action in onItemClick.
 */
package cn.lormeza.note;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import cn.lormeza.note.sdk.WizCommonAdapter;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.ToastUtil;

public class KbAccountMyWizEmailSettingsActivity extends WizBaseKeyValueActivity {
	
	/**
	 * Row ids, given as the first value of each row and compared with the clicked row's id.
	 */
	public static final int ADD_CONTACT= 1;
	public static final int COPY_EMAIL = 2;
	
	public static void start(Context context, String mywizEmail) {
		Intent intent = new Intent(context, KbAccountMyWizEmailSettingsActivity.class);
		intent.putExtra("MyWiz_Email", mywizEmail);
        context.startActivity(intent);
	}
	
	private String mMyWizEmail;
	
	private String getMyWizEmail() {
		return getIntent().getStringExtra("MyWiz_Email");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.account_info_my_wiz_email);
		// Both rows show this value and act on it.
		mMyWizEmail = getMyWizEmail();
	}

	@Override
	protected View getHeaderView() {
		return null;
	}
	
	@Override
	protected WizCommonAdapter.WizKeyValue[] getElements() {
		return new WizCommonAdapter.WizKeyValue[] {
				new WizCommonAdapter.WizKeyValue(ADD_CONTACT, R.drawable.icon_account_info_accress_book, getString(R.string.mywizemail_setting_add_2_accounts), mMyWizEmail, null, false),
				new WizCommonAdapter.WizKeyValue(COPY_EMAIL, R.drawable.icon_account_info_email, getString(R.string.mywizemail_setting_copy), mMyWizEmail, null, false)
		};
	}
	
	@Override
	protected View getFooterView() {
		return LayoutInflater.from(this).inflate(R.layout.activity_account_mywiz_email, null);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(id == ADD_CONTACT) {
			// Each setType call replaces the type before it, so the insert intent ends up with the
			// raw contact type.
			Intent insertIntent = new Intent(Intent.ACTION_INSERT);
			insertIntent.setType("vnd.android.cursor.dir/person");
			insertIntent.setType("vnd.android.cursor.dir/contact");
			insertIntent.setType("vnd.android.cursor.dir/raw_contact");
			// The contact name joins the Kb object's name with the address label.
			insertIntent.putExtra(ContactsContract.Intents.Insert.NAME, getAccountsName());
			insertIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, mMyWizEmail);
			startActivity(insertIntent);
		}else if(id == COPY_EMAIL) {
			ClipboardManager cmb = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
			// The clip has no label, only the address text.
			cmb.setPrimaryClip(ClipData.newPlainText(null, mMyWizEmail));
			ToastUtil.showShortToast(this, R.string.prompt_copied_to_clipboard);
		}
	}

	private WizObject.WizKb getWizKb() {
		// Opens the database of the user id kept in account settings and takes its Kb object.
		return WizDatabase.getDb(this, WizAccountSettings.getUserId(this), null).getKb();
	}

	private String getAccountsName() {
		WizObject.WizKb wizKb = getWizKb();
		return getString(R.string.title_mywizemail, wizKb.name, getString(R.string.account_info_my_wiz_email));
	}
	

}
