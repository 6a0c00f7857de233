/*
 * Base for certificate screens. It keeps the CertHelper singleton, reads the "biz_guid" intent
 * extra, and adds an always-visible done action whose click is passed to the subclass's
 * onDoneClick.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import cn.lormeza.sdk.util.CertHelper;

public abstract class WizCertBaseActivity extends WizBaseActivity {
    protected CertHelper certHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        certHelper = CertHelper.getInstance();
    }

    protected String getBizGuid() {
        // Null when the launching intent carries no "biz_guid" extra.
        return getIntent().getStringExtra("biz_guid");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The drawable id doubles as the menu item id, and onOptionsItemSelected matches the same
        // constant.
        final int id = R.drawable.icon_action_done;
        MenuItem item = menu.add(Menu.NONE, id, 0, R.string.app_name).setIcon(R.drawable.ic_ok);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.drawable.icon_action_done:
                onDoneClick();
                break;
            default:
                break;
        }
        // After onDoneClick, the base handler still runs. It returns true only for the home item,
        // so the done item gets the super result.
        return super.onOptionsItemSelected(item);
    }

    protected abstract void onDoneClick();

    protected Activity getActivity() {
        return this;
    }
}
