package cn.lormeza.note;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import cn.lormeza.sdk.settings.WizSystemSettings;

/**
 * The app's name and version.
 */
public class AboutActivity extends WizBaseActivity {
	public static void start(Context ctx) {
		ctx.startActivity(new Intent(ctx, AboutActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		((TextView) findViewById(R.id.about_version)).setText(getString(R.string.app_name) + " "
				+ WizSystemSettings.getVersionName(this));
	}
}
