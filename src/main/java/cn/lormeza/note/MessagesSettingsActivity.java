package cn.lormeza.note;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceFragment;

import cn.lormeza.note.fragment.MessagesSettingsFragment;

public class MessagesSettingsActivity extends WizPreferenceBaseActivity {
    public static void start(Context context) {
        context.startActivity(new Intent(context, MessagesSettingsActivity.class));
    }

    @Override
    protected PreferenceFragment getPreferenceFragment() {
        return new MessagesSettingsFragment();
    }
}
