/*
 * Tablet side list of note titles for the note being viewed. On activity creation it reads the
 * document guid, the document list and the kb guid from mListener using the fragment arguments. It
 * then opens that kb's database and falls back to a one-entry list built from the database. The
 * list adapter's helper tracks the selected guid: clicks update it and report the choice to
 * mListener, and removeCurrentTitle either refreshes or drops the current entry. Sync-status
 * events from WizEventsCenter update matching rows while the listener is registered, from
 * onActivityCreated until onDetach.
 */
package cn.lormeza.note.tablet;

import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import cn.lormeza.note.sdk.WizDocumentsView;
import cn.lormeza.sdk.api.WizEventsCenter;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter;

import java.util.ArrayList;

public class ViewNoteTitlesForDocumentsFragment extends ViewNoteTitlesBaseFragment
		implements WizDbAdapter.WizAdapterHelperBase,
		WizEventsCenter.WizObjectSyncStatusEventsListener {

	private ArrayList<WizObject.WizDocument> mDocuments;
	private String mDocumentGuid;
	private WizDatabase mDb;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Paired with the removal in onDetach.
		WizEventsCenter.addObjectSyncStatusListener(this);

		Bundle args = getArguments();
		mDocumentGuid = mListener.getDocumentGuid(args);
		mDocuments = mListener.getDocuments(args);

		String userId = WizAccountSettings.getUserId(getActivity());
		String kbGuid = mListener.getKbGuid(args);
		mDb = WizDatabase.getDb(getActivity(), userId, kbGuid);

		if (mDocuments == null) {
			mDocuments = new ArrayList<>();
			WizObject.WizDocument document = mDb.getDocumentByGuid(mDocumentGuid);
			mDocuments.add(document);
		}
		WizDocumentsView.TabletViewNoteDocumentListAdapterHelper helper = new WizDocumentsView.TabletViewNoteDocumentListAdapterHelper(
				userId, getActivity(), this, mDocuments);
		final WizDbAdapter.WizListAdapter adapter = new WizDbAdapter.WizListAdapter(getActivity(), helper);
		// Set before the adapter is attached, so the first draw already highlights the current
		// document.
		helper.setSelectedDocumentGuid(mDocumentGuid);
		mCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				WizDbAdapter.WizListDocument document = (WizDbAdapter.WizListDocument) adapter
						.getItem(position);
				// Stored first, so onDataLoaded and removeCurrentTitle work from the newly chosen
				// document.
				mDocumentGuid = document.getId();
				helper.onItemClick(mDocumentGuid);
				adapter.notifyDataSetChanged();
				mListener.onTitleSelected(mDb.getKbGuid(), mDocumentGuid);
			}
		});

		mCategoryList.setAdapter(adapter);
	}

	@Override
	public void onDetach() {
		WizEventsCenter.removeObjectSyncStatusListener(this);
		super.onDetach();
	}

	@Override
	public WizDatabase getDb() {
		return mDb;
	}

	@Override
	public void onDataLoaded(Adapter adapter, Object param, boolean haveData) {
		if(mCategoryList == null)
			return;
		// Falls back to the first row when mDocumentGuid is not in the list.
		int newPosition = 0;
		for (int position = 0; position < mDocuments.size(); position++) {
			WizObject.WizDocument doc = mDocuments.get(position);
			if (mDocumentGuid.equals(doc.guid)) {
				newPosition = position;
				break;
			}
		}
		mCategoryList.setSelection(newPosition);
	}

	/**
	 * Re-reads the current document from the database and expects mDocumentGuid to be in
	 * mDocuments. If the document is gone, the next entry is selected, wrapping to index 0.
	 * Example with three entries: current at 1 selects 2, current at 2 selects 0, and a single
	 * entry at 0 picks itself, so no selection is reported.
	 */
	public void removeCurrentTitle() {
		WizObject.WizDocument newSelectDocument = mDb.getDocumentByGuid(mDocumentGuid);
		// if the current document is gone, select the next one (or the first)
		int newSelectDocumentPosition = 0;
		int documentPosition = -1;
		for(newSelectDocumentPosition = 0; newSelectDocumentPosition < mDocuments.size(); newSelectDocumentPosition ++) {
			if(mDocuments.get(newSelectDocumentPosition).guid.equals(mDocumentGuid)) {
				documentPosition = newSelectDocumentPosition;
				break;
			}
		}
		if(newSelectDocument == null) {
			newSelectDocumentPosition = documentPosition+1 < mDocuments.size() ? documentPosition + 1 : 0;
			newSelectDocument = mDocuments.get(newSelectDocumentPosition);
			// select a new document, unless the current one was the only entry
			if (newSelectDocumentPosition != documentPosition) {
				mListener.onTitleSelected(mDb.getKbGuid(),
						newSelectDocument.guid);
			}
			WizDbAdapter.WizListAdapter adapter = (WizDbAdapter.WizListAdapter) mCategoryList
					.getAdapter();
			WizDocumentsView.TabletViewNoteDocumentListAdapterHelper helper = (WizDocumentsView.TabletViewNoteDocumentListAdapterHelper) adapter
					.getHelper();
			helper.setSelectedDocumentGuid(newSelectDocument.guid);
			mDocuments.remove(documentPosition);
			adapter.refreshData();
		} else {
			mDocuments.remove(documentPosition);
			// The document still exists, so the list entry is replaced in place by the fresh
			// database copy, with its localChanged cleared.
			newSelectDocument.localChanged = 0;
			mDocuments.add(documentPosition, newSelectDocument);
			WizDbAdapter.WizListAdapter adapter = (WizDbAdapter.WizListAdapter) mCategoryList
					.getAdapter();
			WizDocumentsView.TabletViewNoteDocumentListAdapterHelper helper = (WizDocumentsView.TabletViewNoteDocumentListAdapterHelper) adapter
					.getHelper();
			helper.setSelectedDocumentGuid(mDocumentGuid);
			adapter.refreshData();
		}
	}

	@Override
	public void onObjectSyncStatusChanged(WizObject.WizObjectBase object,
                                          WizEventsCenter.WizObjectSyncStatus syncStatus) {
		// Only document events are passed on to the row-update helper; other object types are
		// ignored.
		if (object instanceof WizObject.WizDocument) {
			WizDocumentsView.updateDocumentSyncStatus(
					mCategoryList, (WizObject.WizDocument) object, syncStatus);
		}
	}
}
