package cn.lormeza.note;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows nothing. A service cannot start a screen for a result, so the settings button of the
 * status-bar notification opens the notification settings through this activity, which finishes
 * when they close.
 */
public class EmptyActivity extends Activity {

    public static void startSetActivity(Service service) {
        Intent intent = new Intent(service, EmptyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated screen is already waiting for the settings screen.
        if (savedInstanceState == null) {
            NotificationSettingsActivity.startForResult(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == NotificationSettingsActivity.ACTIVITY_ID) {
            finish();
        }
    }
}
