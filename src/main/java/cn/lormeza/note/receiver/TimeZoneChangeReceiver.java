/*
 * On any broadcast it receives, asks the application to recreate its activities, without checking
 * the intent's action.
 */
package cn.lormeza.note.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.lormeza.note.WizApplication;

/**
 * 本类用于监听时区改变
 * 
 * 当时区改变时，重新创建界面
 */
public class TimeZoneChangeReceiver extends BroadcastReceiver {
     
     @Override
     public void onReceive(Context context, Intent intent) {
           WizApplication.recreateActivities();
     }
}
