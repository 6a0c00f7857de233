package cn.lormeza.note.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import cn.lormeza.note.DesktopListenerActivity;
import cn.lormeza.note.R;
import cn.lormeza.note.service.ListWidgetService;

public class ListWidget extends LargeWidget {

    @Override
    protected void initNotesLayout(Context context, RemoteViews views, Intent intent, String locationName) {
        // Specify the service to provide data for the collection widget.
        Intent intentService = new Intent(context, ListWidgetService.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, this.getClass()));
        if (ids.length < 1) return;
        intentService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]);
        views.setRemoteAdapter(ids[0], R.id.widget_list_notes, intentService);

        // Here we setup the a pending intent template. Individuals items of a collection
        // cannot setup their own pending intents, instead, the collection as a whole can
        // setup a pending intent template, and the individual items can set a fillInIntent
        // to create unique before on an item to item basis.
        Intent intentToEnterAppWidgetClick = new Intent(context, DesktopListenerActivity.class);
        PendingIntent toPendingIntent = PendingIntent.getActivity(context, 0, intentToEnterAppWidgetClick, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setPendingIntentTemplate(R.id.widget_list_notes, toPendingIntent);
        manager.notifyAppWidgetViewDataChanged(ids[0], R.id.widget_list_notes);

        updateWidgetByAppWidgetManager(context, views);
    }

    @Override
    protected DesktopListenerActivity.WidgetActionFrom getWidgetActionFrom() {
        return DesktopListenerActivity.WidgetActionFrom.LIST_WIDGET;
    }

    @Override
    protected int getNotesLayoutId() {
        return R.id.widget_list_notes;
    }

    @Override
    protected int getWidgetLayoutId() {
        return R.layout.widget_list;
    }

    @Override
    protected String getWidgetStatusKey() {
        return "isWidgetListRun";
    }

}
