/*
 * Common screen for sharing a link into another app. It shows an editable text box filled from
 * getInitialShareContent, a thumbnail from the document's abstract, and a send menu item that
 * calls shareDocumentLink with the private checkbox state. initCustom registers for
 * abstract-created events and onDestroy unregisters, so an abstract that arrives later still fills
 * mThumbBitmap for doShare. Subclasses decide whether the private option is shown.
 */
package cn.lormeza.note;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.lormeza.sdk.api.WizDocumentAbstractCache;
import cn.lormeza.sdk.api.WizEventsCenter;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.settings.WizAccountSettings;

/**
 * 对于其他App中的分享，包括微信、微信朋友圈等
 *
 */
public abstract class ShareLinkForAppActivity extends ShareLinkActivity
		implements WizEventsCenter.WizDocumentAbstractEventsListener {

	/**
	 * Null until an abstract comes from the cache or an event; subclasses pass it as the share
	 * thumbnail.
	 */
	protected Bitmap mThumbBitmap;

	private EditText mShareContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_link_for_app);
		setTitle(R.string.action_share_link);
	}

	@Override
	protected void initCustom() {
		mShareContent = (EditText) findViewById(R.id.share_link_content);
		String content = getInitialShareContent();
		mShareContent.setText(content);
		mShareContent.setSelection(content.length());
		// Registered only after mShareContent exists, because handleAbstractImage writes to it.
		WizEventsCenter.addDocumentAbstractListener(this);
		WizObject.WizAbstract abstractObject = WizDocumentAbstractCache
				.getAbstractFromCache(WizAccountSettings.getUserId(this),
						mDocument.guid);
		handleAbstractImage(abstractObject);
		// Hiding also unchecks the box, so the send item always requests a public link here.
		if (!isSharingPrivateSettingVisible()) {
			// 微信朋友圈等不允许分享密码
			mPrivateSettingsView.setVisibility(View.GONE);
			mPrivateSettingsView.setChecked(false);
			isPrivate = false;
		}
	}

	@Override
	protected void onDestroy() {
		WizEventsCenter.removeDocumentAbstractListener(this);
		super.onDestroy();
	}

	private void handleAbstractImage(WizObject.WizAbstract abstractObject) {
		// A cache miss leaves the image and text alone. A found abstract also resets the text box
		// to the title, replacing any edits.
		if (abstractObject != null) {
			ImageView imageView = (ImageView) findViewById(R.id.share_link_image);
			imageView.setImageBitmap(abstractObject.abstractImage);
			mThumbBitmap = abstractObject.abstractImage;
			mShareContent.setText(mDocument.title);
		}
	}

	@Override
	public void onDocumentAbstractCreated(WizObject.WizAbstract abstractObject) {
		// Abstracts for other documents are ignored.
		if (mDocument.guid.equals(abstractObject.documentGuid)) {
			handleAbstractImage(abstractObject);
		}
	}

	/**
	 *
	 * @return 初始笔记内容，默认为笔记标题，如果为笔记摘要，应该在{@link #initCustom()}方法中进行更改
	 */
	protected String getInitialShareContent() {
		return mDocument.title;
	}

	@Override
	protected String getInputText() {
		return mShareContent.getText().toString();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item id is the string resource id, which onOptionsItemSelected matches.
		menu.add(Menu.NONE, R.string.action_send, Menu.NONE,
				R.string.action_send)
				.setIcon(R.drawable.icon_action_send)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.action_send:
			shareDocumentLink(mPrivateSettingsView.isChecked());
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * 微信朋友圈等不显示私密分享的选项
	 *
	 * @return 是否显示私密分享的选项
	 */
	protected abstract boolean isSharingPrivateSettingVisible();
}
