/*
 * Builds the list of key/value rows that describe one note (title, group, folder or tags, dates,
 * file size, word count, source, owner) from the knowledge base guid, note guid and word count
 * carried in the launching intent, and lets the user edit some of those rows. getElements also
 * loads the db and doc fields that onItemClick, onActivityResult and onModifyFolder read, so it
 * must run before any of them. Clicks on editable rows open helper screens, and their results come
 * back through onActivityResult. There the changed document is saved, init() rebuilds the rows,
 * and RESULT_OK is set with the knowledge base and note guid so the launcher can reload. Folder
 * moves run through WizAsyncAction and may point db at another knowledge base.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import cn.lormeza.note.sdk.ActivityHelper;
import cn.lormeza.note.sdk.WizCommonAdapter;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.UnitUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.util.ArrayList;

public class ViewNoteInfoActivity extends WizBaseKeyValueActivity {
	private WizObject.WizDocument doc;
	private WizDatabase db;
	
	/**
	 * Request code used by both startForResult overloads, so the caller can tell this screen's
	 * result apart from others.
	 */
	public static final int ACTIVITY_ID = WizMisc.getActivityId();

	/**
	 * These extra keys must match the ones written by startForResult.
	 */
	public static String getKbGuidFromIntent(Intent intent)
	{
		return intent.getStringExtra("KbGuid");
	}
	
	public static String getDocumentGuidFromIntent(Intent intent)
	{
		return intent.getStringExtra("DocumentGuid");
	}
	
	public static String getCountFromIntent(Intent intent)
	{
		return intent.getStringExtra("count");
	}
	
	@Override
	protected WizCommonAdapter.WizKeyValue[] getElements() {
		Intent intent = getIntent();
		String kbGuid = getKbGuidFromIntent(intent);
		String documentGuid = getDocumentGuidFromIntent(intent);
		String count = getCountFromIntent(intent);
		db = WizDatabase.getDb(this, WizAccountSettings.getUserId(this), kbGuid);
		doc = db.getDocumentByGuid(documentGuid);
		// Starts as the stored owner, but for a personal knowledge base it is replaced below by
		// the current user id.
		String owner = doc.owner;
		ArrayList<WizCommonAdapter.WizKeyValue> mData = new ArrayList<WizCommonAdapter.WizKeyValue>();
		// The last argument is the row flag: the title row takes it from canEditCurrentDocument,
		// and rows that only give information pass false.
		mData.add(new WizCommonAdapter.WizKeyValue(this ,R.string.message_info_title, doc.title,db.canEditCurrentDocument(doc.guid)));
		mData.add(new WizCommonAdapter.WizKeyValue(this ,R.string.message_info_kbgroup,db.isPersonalKb() ? getString(R.string.personal_notes) : db.getKb().name, false));
		// Personal notes get separate folder and tag rows, while group notes get one combined
		// tag-path row. onItemClick handles both sets of ids.
		if (db.isPersonalKb()) {
			mData.add(new WizCommonAdapter.WizKeyValue(this,R.string.message_info_folder, new WizObject.WizLocation(doc.location).getFullDisplayName(), true));
			mData.add(new WizCommonAdapter.WizKeyValue(this,R.string.message_info_tag, getDocumentTagsName(doc), true));
			owner = db.getUserId()	;
		}else{
			// 群组笔记显示群组名称和文件夹
			mData.add(new WizCommonAdapter.WizKeyValue(this, R.string.message_info_kbgroup_folder,
					WizLocalMisc.getDocumentTagsFullName(db, doc), db.canEditCurrentDocument(documentGuid)));
		}
		mData.add(new WizCommonAdapter.WizKeyValue(this,R.string.message_info_dtcreated, doc.dateCreated, false));
		mData.add(new WizCommonAdapter.WizKeyValue(this,R.string.message_info_dtmodified, doc.dateModified, false));
		// The size is the byte length of the note's local ziw file, passed with 2 to the
		// formatter.
		String fileSize = UnitUtil.getBestFormattedSpaceSizeStr(doc.getZiwFile(this, WizAccountSettings.getUserId(this)).length(), 2);
		mData.add(new WizCommonAdapter.WizKeyValue(this,R.string.message_info_size, fileSize, false));
		// The word count is shown exactly as the caller passed it; it is not computed here.
		mData.add(new WizCommonAdapter.WizKeyValue(this,R.string.word_count, count, false));
		// The source row is only added when the note has a URL, so its click case can only come
		// from a real row.
		if(!TextUtils.isEmpty(doc.url))
			mData.add(new WizCommonAdapter.WizKeyValue(this,R.string.message_info_source, doc.url, true));
		mData.add(new WizCommonAdapter.WizKeyValue(this,R.string.message_info_owner,owner, false));
		return mData.toArray(new WizCommonAdapter.WizKeyValue[mData.size()]);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item id is compared with the label string resource ids that were given to
		// WizKeyValue, so the row ids are those resource ids.
		switch ((int)id) {
		case R.string.message_info_title:
			ActivityHelper.modifyDocumentName(this, db, doc.guid, doc.title);
			break;
			
		case R.string.message_info_tag:
			// The current tag guids go to the tag picker, and the chosen set comes back under
			// SelectTagActivity.ACTIVITY_ID.
			ActivityHelper.modifyPersonalDocumentTag(this, db, doc.tagGUIDs);
			overridePendingTransition(R.anim.slide_from_right_to_center,
					R.anim.slide_from_center_to_left);
			break;
		case R.string.message_info_folder:
			ActivityHelper.modifyDocumentFolder(this, db, doc);
			break;
		case R.string.message_info_kbgroup_folder:
			ActivityHelper.modifyDocumentFolder(this, db, doc);
			break;
		case R.string.message_info_source:
			if(TextUtils.isEmpty(doc.url)) return;
			WizLocalMisc.openUrlByBrowser(this, doc.url);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Puts the three guids/count into the extras that the getXFromIntent helpers read, then waits
	 * for a result under ACTIVITY_ID.
	 */
	public static void startForResult( Activity activity , String kbGuid , String doucmentGuid, String count)
	{
		Intent intent = new Intent(activity , ViewNoteInfoActivity.class);
		intent.putExtra("KbGuid", kbGuid);
		intent.putExtra("DocumentGuid", doucmentGuid);
		intent.putExtra("count", count);
		activity.startActivityForResult(intent, ACTIVITY_ID);
	}
	
	@Override
	protected View getFooterView() {
		return null;
	}

	@Override
	protected View getHeaderView() {
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed child screens leave the note unchanged.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		// The single-kb folder picker returns only a location, so the current db's kb guid is
		// used. The all-location picker returns both, which allows a move to another knowledge
		// base.
		if (SelectFolderActivity.ACTIVITY_ID == requestCode) {
			String location = SelectFolderActivity.getSelectedFoleder(data);
			onModifyFolder(db.getKbGuid(), location);
		}else if (SelectAllLocationActivity.ACTIVITY_ID == requestCode) {
			onModifyFolder(SelectLocationBaseActivity.getKbGuidFromIntent(data),
					SelectLocationBaseActivity.getLocationFromIntent(data));
		}else if (SelectTagActivity.ACTIVITY_ID == requestCode) {
			String tagGuids = SelectTagActivity.getSelectedTagGuids(data);
			// Saves only when the tag string really changed: it sets localChanged to 2, saves, and
			// calls init() so the tag row is rebuilt.
			if(!WizMisc.textEquals(tagGuids, doc.tagGUIDs)) {
				doc.tagGUIDs = tagGuids;
				doc.localChanged = 2;
				db.saveLocalDocument(doc, true);
				init();
			}
		}else if (EditTitleActivity.ACTIVITY_ID == requestCode) {
			// Line breaks are stripped so the title stays on one line, e.g. "a\r\nb" becomes "ab".
			String title = EditTitleActivity.getText(data).replaceAll("\r", "").replaceAll("\n", "");
			if(!WizMisc.textEquals(title, doc.title)) {
				doc.title = title;
				doc.localChanged = 2;
				db.saveLocalDocument(doc, true);
				init();
				// The result is set only when the title changed, so the caller reloads only after
				// a real edit.
				Intent intent = new Intent();
				intent.putExtra("KbGuid", db.getKbGuid());
				intent.putExtra("DocumentGuid", doc.guid);
				setResult(Activity.RESULT_OK, intent);
			}
		}
	}

	/**
	 * 移动笔记
	 */
	private void onModifyFolder(final String kbGuid, final String folder) {
		// work performs the move and replaces doc with the returned document. onEnd then rebuilds
		// the rows and reports the note's new location.
		WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, Object>() {

			@Override
			public Object work(
					WizAsyncAction.WizAsyncActionThread<Object, Object> workingThread,
					Object input) throws Exception {
				if (TextUtils.equals(kbGuid, db.getKbGuid())) {
					doc = WizLocalMisc.onModifyFolderInSelfKb(mActivity, db, folder, doc);
				}else{
					// The cross-kb move uses the old db before the switch. After that, db is
					// reopened on the target kb so later edits and the returned KbGuid refer to
					// it.
					doc = WizLocalMisc.onModifyFolderAcrossKb(mActivity, db, kbGuid, folder, doc);
					db = WizDatabase.getDb(mActivity, db.getUserId(), kbGuid);
				}
				return null;
			}
			@Override
			public void onEnd(Object result, Object error) {
				ViewNoteInfoActivity.this.init();
				Intent intent = new Intent();
				intent.putExtra("KbGuid", db.getKbGuid());
				intent.putExtra("DocumentGuid", doc.guid);
				ViewNoteInfoActivity.this.setResult(Activity.RESULT_OK, intent);
			}
			
			@Override
			public void onException(Object input, Exception e) {
				// A failure is only logged, and no result is set from this path.
				Logger.printExceptionToFile(e);
			}
		});
	}
	
	/**
	 * Splits tagGUIDs on '*', skips guids with no tag in the db, joins the names with "; ", then
	 * cuts at the last ';'. For example, tags A and B give "A; B; " and then "A; B", and no known
	 * tags give "".
	 */
	private String getDocumentTagsName(WizObject.WizDocument doc) {
		StringBuilder sb = new StringBuilder();
    	ArrayList<String> tagGuids = WizMisc.string2ArrayList(doc.tagGUIDs, '*');
    	for (String tagGuid : tagGuids) {
    		WizObject.WizTag tag = db.getTagByGuid(tagGuid);
    		if (tag == null) {
    			continue;
    		}
    		sb.append(tag.name).append("; ");
		}
    	String tagNames = sb.toString();
    	int lastIndex = tagNames.lastIndexOf(";");
    	if (lastIndex < 0) {
    		return tagNames;
    	}
    	return tagNames.substring(0, lastIndex);
	}

	// The older note screen's details fragment gets the result itself.
	public static void startForResult(android.app.Fragment fragment, String kbGuid, String doucmentGuid, String count)
	{
		Intent intent = new Intent(fragment.getActivity(), ViewNoteInfoActivity.class);
		intent.putExtra("KbGuid", kbGuid);
		intent.putExtra("DocumentGuid", doucmentGuid);
		intent.putExtra("count", count);
		fragment.startActivityForResult(intent, ACTIVITY_ID);
	}
}
