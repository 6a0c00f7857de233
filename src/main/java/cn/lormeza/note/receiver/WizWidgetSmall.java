/*
 * Refreshes a small toolbar widget with shortcut buttons for a text note, photo, recording,
 * search, widget settings and the home screen. On each broadcast it lets the parent handle the
 * intent first. Then, only if this widget is flagged as running, it builds a fresh RemoteViews,
 * binds every button, and shows or hides four of them from the "widget" shared preferences before
 * pushing the views.
 */
package cn.lormeza.note.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import cn.lormeza.note.DesktopListenerActivity;
import cn.lormeza.note.R;

/**
 * Small Widget
 */
public class WizWidgetSmall extends WizWidget {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The parent's handling runs before this refresh, whatever the action.
        super.onReceive(context, intent);
        if (isWidgetRun(context)) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_tools);
            // Missing preferences default to text, photo and recording shown and search hidden.
            SharedPreferences preferences = context.getSharedPreferences("widget", Context.MODE_PRIVATE);
            boolean text = preferences.getBoolean("TextWidget", true);
            boolean photo = preferences.getBoolean("PhotoWidget", true);
            boolean record = preferences.getBoolean("RecordWidget", true);
            boolean search = preferences.getBoolean("SearchWidget", false);

            // Every button gets its click target even when it is about to be hidden, so changing a
            // preference only needs the visibility toggles below.
            initTextNoteView(context, views, R.id.widget_tools_text, DesktopListenerActivity.WidgetActionFrom.SMALL_WIDGET);
            initPhotoNoteView(context, views, R.id.widget_tools_photo, DesktopListenerActivity.WidgetActionFrom.SMALL_WIDGET);
            initRecordNoteView(context, views, R.id.widget_tools_record, DesktopListenerActivity.WidgetActionFrom.SMALL_WIDGET);
            initSearchView(context, views, R.id.widget_tools_search, DesktopListenerActivity.WidgetActionFrom.SMALL_WIDGET);
            initSettingWidgetView(context, views, R.id.widget_tools_setting_widget, DesktopListenerActivity.WidgetActionFrom.SMALL_WIDGET);
            // The home button is bound without a WidgetActionFrom value, unlike the other buttons.
            initHomeView(context, views, R.id.widget_tools_home);

            if (text) {
                views.setViewVisibility(R.id.widget_tools_text, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.widget_tools_text, View.GONE);
            }
            if (photo) {
                views.setViewVisibility(R.id.widget_tools_photo, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.widget_tools_photo, View.GONE);
            }
            if (record) {
                views.setViewVisibility(R.id.widget_tools_record, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.widget_tools_record, View.GONE);
            }
            if (search) {
                views.setViewVisibility(R.id.widget_tools_search, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.widget_tools_search, View.GONE);
            }
            // The updated views are sent only inside the running check. When the widget is not
            // flagged as running, nothing is pushed.
            updateWidgetByAppWidgetManager(context, views);
        }
    }

    @Override
    protected String getWidgetStatusKey() {
        // A status key separate from the big widget's "isWidgetRun", so each widget's running flag
        // is stored on its own.
        return "isSmallWidgetRun";
    }

}
