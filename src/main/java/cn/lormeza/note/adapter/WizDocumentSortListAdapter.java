/*
 * Wraps a list adapter around an array of helpers, using one helper at a time chosen by index, and
 * swaps the active helper in setSortType.
 */
package cn.lormeza.note.adapter;

import android.content.Context;

import cn.lormeza.sdk.ui.adapter.WizDbAdapter;

public class WizDocumentSortListAdapter extends WizDbAdapter.WizListAdapter {
	private WizDbAdapter.WizListAdapterHelper[] mAdapterHelpers;
	private int mCurrentAdapterHelperIndex;

	public WizDocumentSortListAdapter(Context context, WizDbAdapter.WizListAdapterHelper[] helpers, int current) {
		super(context, helpers[current]);
		mAdapterHelpers = helpers;
		mCurrentAdapterHelperIndex = current;
	}

	/**
	 * The index must fall within the helpers array given to the constructor.
	 */
	public void setSortType(int current) {
		mCurrentAdapterHelperIndex = current;
		setHelper(mAdapterHelpers[mCurrentAdapterHelperIndex]);
	}
}
