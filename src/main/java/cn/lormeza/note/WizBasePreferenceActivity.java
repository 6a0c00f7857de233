/*
 * Runs AppCompat's delegate inside a platform PreferenceActivity. The delegate is created lazily,
 * and the lifecycle steps and every setContentView are forwarded to it, so its action bar and view
 * inflation take the place of the platform ones.
 */
package cn.lormeza.note;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

/**
 * The older settings screens' base: a PreferenceActivity with the app's action bar (AppCompat's
 * delegate), whose home button goes back.
 */
public abstract class WizBasePreferenceActivity extends PreferenceActivity {
	/**
	 * Assigned only by getDelegate, on its first call.
	 */
	private AppCompatDelegate mDelegate;

	private AppCompatDelegate getDelegate() {
		if (mDelegate == null) {
			// No callback is passed.
			mDelegate = AppCompatDelegate.create(this, null);
		}
		return mDelegate;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The view factory must be installed, and the delegate created, before super.onCreate
		// inflates anything; otherwise AppCompat widgets are not substituted.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Routed to the delegate so the layout goes into its content area under the support action
		// bar.
		getDelegate().setContentView(layoutResID);
	}

	@Override
	public void setContentView(android.view.View view) {
		getDelegate().setContentView(view);
	}

	@Override
	public void setContentView(android.view.View view, android.view.ViewGroup.LayoutParams params) {
		getDelegate().setContentView(view, params);
	}

	public ActionBar getSupportActionBar() {
		return getDelegate().getSupportActionBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getDelegate().onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up button enabled in onCreate just finishes, returning to whatever screen is below.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
