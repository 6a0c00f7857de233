/*
 * Base screen for editing a certificate. onCreate calls the subclass's setContentView and then
 * initViews, while intent extras supply the group guid, the certificate and a reset flag. A done
 * action is always shown in the action bar, and tapping it calls onSave before the default item
 * handling runs.
 */
package cn.lormeza.note;

import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.api.WizObject;

public abstract class CertBaseActivity extends WizBaseActivity {

    protected String getBizGuid() {
        return getIntent().getStringExtra("biz_guid");
    }

    protected WizObject.WizCert getIntentCert() {
        // Returns null when the intent carries no "cert" extra.
        return (WizObject.WizCert) getIntent().getParcelableExtra("cert");
    }

    protected abstract void initViews();

    protected boolean isReset() {
        return getIntent().getBooleanExtra("reset", false);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The drawable id doubles as the menu item id, which is how onOptionsItemSelected
        // recognises the done action.
        MenuItem done = menu.add(0, R.drawable.icon_action_done, 0, R.string.app_name).setIcon(
                WizLocalMisc.getDoneResourceId(this));
        done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == R.drawable.icon_action_done) {
            onSave();
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract void onSave();

    protected abstract void setContentView();

    protected abstract void setTitle(ActionBar actionBar);

}
