/*
 * Base screen that shows key-value rows in a ListView. onCreate sets the layout and calls init.
 * Init fetches the rows from getElements through WizAsyncAction, then in onEnd builds the adapter,
 * adds the optional header and footer, and sets this activity as the item click listener.
 * Subclasses supply the rows, header and footer, and implement onItemClick.
 */
package cn.lormeza.note;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.lormeza.note.sdk.WizCommonAdapter;
import cn.lormeza.sdk.api.WizAsyncAction;

public abstract class WizBaseKeyValueActivity extends WizBaseActivity implements AdapterView.OnItemClickListener {

    /**
     * May return null, in which case no footer is added.
     */
    protected abstract View getFooterView();

    /**
     * May return null, in which case no header is added.
     */
    protected abstract View getHeaderView();

    protected abstract WizCommonAdapter.WizKeyValue[] getElements();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_key_value);
        init();
    }

    /**
     * Can be called again to reload the list. The header and footer counts keep a second call from
     * adding them twice.
     */
    protected void init() {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, WizCommonAdapter.WizKeyValue[]>() {

            @Override
            public WizCommonAdapter.WizKeyValue[] work(WizAsyncAction.WizAsyncActionThread<Object, WizCommonAdapter.WizKeyValue[]> input, final Object message) throws Exception {
                // Only the row data is produced here. All view work waits for onEnd.
                return getElements();
            }

            @Override
            public void onEnd(Object message, WizCommonAdapter.WizKeyValue[] result) {
                ListView mListView = (ListView) findViewById(R.id.list_key_value);
                View footerView = getFooterView();
                View headerView = getHeaderView();
                // Builds a new adapter from the result on every call, replacing the previous rows.
                WizCommonAdapter.WizKeyValueArrayAdapter mListViewAdapter = new WizCommonAdapter.WizKeyValueArrayAdapter(WizBaseKeyValueActivity.this, result);
                if (footerView != null && mListView.getFooterViewsCount() == 0) {
                    mListView.addFooterView(footerView);
                }
                if (headerView != null && mListView.getHeaderViewsCount() == 0) {
                    mListView.addHeaderView(headerView);
                }
                mListView.setAdapter(mListViewAdapter);
                mListView.setOnItemClickListener(WizBaseKeyValueActivity.this);
            }
        });
    }
}
