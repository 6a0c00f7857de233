package cn.lormeza.note.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.lormeza.sdk.settings.WizSystemSettings;

/**
 * Screen-off can only be received by a receiver registered at run time; init does that once for
 * the process. A screen turned off counts as leaving the app, so with the password lock on, the
 * lock shows when a screen of the app is resumed (WizLocalMisc.onRestartActionStartPasswordProtect).
 */
public class WizScreenStatusReceiver extends BroadcastReceiver {
    private static WizScreenStatusReceiver sReceiver;

    public static synchronized void init(Context context) {
        if (sReceiver != null) {
            return;
        }
        sReceiver = new WizScreenStatusReceiver();
        context.getApplicationContext().registerReceiver(sReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && WizSystemSettings.isPasswordProtection(context)) {
            WizSystemSettings.setBackgrounderRunningValue(context, true);
        }
    }
}
