/*
 * Common base for the app's widgets. onEnabled and onDisabled record in the config preferences,
 * under each subclass's key, whether any instance of that widget exists, and subclasses check this
 * through isWidgetRun before redrawing. The init helpers attach a click PendingIntent to each tool
 * button. Each helper uses its own request code, so the system keeps the intents apart.
 * updateWidgetByAppWidgetManager pushes views to every instance of the calling class.
 * loadDocumentsForWidget picks notes for list widgets from the default user's database, by
 * location and by the sort setting.
 */
package cn.lormeza.note.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.lormeza.note.DesktopListenerActivity;
import cn.lormeza.note.R;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizSystemSettings;

import java.util.ArrayList;

public abstract class WizWidget extends AppWidgetProvider {

    /**
     * FLAG_UPDATE_CURRENT keeps an existing PendingIntent with the same request code and intent
     * but replaces its extras, so a changed WidgetActionFrom takes effect.
     */
    protected static final int WIZ_WIDGET_FLAG = PendingIntent.FLAG_UPDATE_CURRENT;

    /**
     * Caps only the recent-notes queries; the location queries below are not limited by it.
     */
    private static final int WIDGET_DOCUMENT_LOAD_MAX_COUNT = 30;

    /**
     * Key in the config preferences that stores whether this widget type has instances. Each
     * subclass needs its own key, or the subclasses would share one flag.
     */
    protected abstract String getWidgetStatusKey();

    /**
     * 这是开启widget所要做的操作
     */
    @Override
    public void onEnabled(Context context) {
        // Runs when the first instance of this provider is added; storing true lets isWidgetRun
        // pass updates through.
        setWidgetStatus(context, getWidgetStatusKey(), true);
    }

    /**
     * 最后一个 widget 被删除时，调用此方法
     */
    @Override
    public void onDisabled(Context context) {
        // Runs when the last instance is removed; after this, subclasses that check isWidgetRun
        // ignore later broadcasts.
        setWidgetStatus(context, getWidgetStatusKey(), false);
    }

    /**
     * 通过key设置状态
     */
    private void setWidgetStatus(Context context, String key, boolean status) {
        // commit writes synchronously, so the flag is already stored when the next broadcast reads
        // it.
        SharedPreferences.Editor editor = context.getSharedPreferences("config",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, status);
        editor.commit();
    }

    /**
     * 判断小部件是否启动
     */
    protected boolean isWidgetRun(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                "config", Context.MODE_PRIVATE);
        // Defaults to false, so a widget that was never enabled, or whose preferences were
        // cleared, skips all updates.
        return preferences.getBoolean(getWidgetStatusKey(), false);
    }

    /**
     * 更新插件
     */
    protected void updateWidgetByAppWidgetManager(Context context, RemoteViews views) {
        // The component is built from this.getClass(), so one call updates every instance of the
        // concrete provider with the same views.
        ComponentName componentName = new ComponentName(context, this.getClass());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(componentName, views);
    }

    /**
     * 静态方法，更新所有的wizwidget插件
     */
    public static void updateWizWidget(Context context) {
        // setPackage keeps the custom update action inside this app. Receivers that handle it
        // redraw through their onReceive.
        Intent broadIntent = new Intent();
        broadIntent.setAction("wiz.appwidget.action.APPWIDGET_UPDATE");
        broadIntent.setPackage(context.getPackageName());
        context.sendBroadcast(broadIntent);
    }

    /**
     * Built lazily on first use and then reused by this provider instance.
     */
    private PendingIntent enterHome;

    protected PendingIntent getEnterHomePendingIntent(Context context) {
        if (enterHome == null) {
            Intent enterHomeIntent = DesktopListenerActivity.getHomeIntent(context);
            enterHome = PendingIntent.getActivity(context, 0, enterHomeIntent,
                    WIZ_WIDGET_FLAG);
        }
        return enterHome;
    }

    /**
     * The home button reuses the cached PendingIntent from getEnterHomePendingIntent.
     */
    protected void initHomeView(Context context, RemoteViews views, int id) {
        views.setOnClickPendingIntent(
                id,
                getEnterHomePendingIntent(context));
    }

    protected void initTextNoteView(Context context, RemoteViews views, int id, DesktopListenerActivity.WidgetActionFrom widgetActionFrom) {
        // Request codes 0 to 8 are each used once in this class, so every button keeps its own
        // PendingIntent.
        views.setOnClickPendingIntent(
                id,
                PendingIntent.getActivity(context, 1,
                        DesktopListenerActivity.getNoteIntent(context, widgetActionFrom), WIZ_WIDGET_FLAG));
    }

    protected void initPhotoNoteView(Context context, RemoteViews views, int id, DesktopListenerActivity.WidgetActionFrom widgetActionFrom) {
        views.setOnClickPendingIntent(
                id,
                PendingIntent.getActivity(context, 2,
                        DesktopListenerActivity.getPhotoNoteIntent(context, widgetActionFrom), WIZ_WIDGET_FLAG));
    }

    protected void initRecordNoteView(Context context, RemoteViews views, int id, DesktopListenerActivity.WidgetActionFrom widgetActionFrom) {
        views.setOnClickPendingIntent(
                id,
                PendingIntent.getActivity(context, 3,
                        DesktopListenerActivity.getRecordNoteIntent(context, widgetActionFrom), WIZ_WIDGET_FLAG));
    }

    protected void initPaintingNoteView(Context context, RemoteViews views, int id, DesktopListenerActivity.WidgetActionFrom widgetActionFrom) {
        views.setOnClickPendingIntent(
                id,
                PendingIntent.getActivity(context, 5,
                        DesktopListenerActivity.getPaintingNoteIntent(context, widgetActionFrom), WIZ_WIDGET_FLAG));
    }

    protected void initVoiceToTextNoteView(Context context, RemoteViews views, int id, DesktopListenerActivity.WidgetActionFrom widgetActionFrom) {
        views.setOnClickPendingIntent(
                id,
                PendingIntent.getActivity(context, 6,
                        DesktopListenerActivity.getVoiceToTextNoteIntent(context, widgetActionFrom), WIZ_WIDGET_FLAG));
    }

    protected void initSearchView(Context context, RemoteViews views, int id, DesktopListenerActivity.WidgetActionFrom widgetActionFrom) {
        views.setOnClickPendingIntent(
                id,
                PendingIntent.getActivity(context, 4,
                        DesktopListenerActivity.getSearchIntent(context, widgetActionFrom), WIZ_WIDGET_FLAG));
    }

    protected void initSettingWidgetView(Context context, RemoteViews views, int id, DesktopListenerActivity.WidgetActionFrom widgetActionFrom) {
        views.setOnClickPendingIntent(
                id,
                PendingIntent.getActivity(context, 8,
                        DesktopListenerActivity.getSettingWidgetIntent(context, widgetActionFrom), WIZ_WIDGET_FLAG));
    }

    protected void initCameraForComputerView(Context context, RemoteViews views, int id, DesktopListenerActivity.WidgetActionFrom widgetActionFrom) {
        views.setOnClickPendingIntent(
                id,
                PendingIntent.getActivity(context, 7,
                        DesktopListenerActivity.getCameraForComputerIntent(context, widgetActionFrom), WIZ_WIDGET_FLAG));
    }

    /**
     * 小插件读取笔记的方法
     */
    public static ArrayList<WizObject.WizDocument> loadDocumentsForWidget(Context context, String locationName) {
        // Stays empty when the sort index is outside 0 to 3.
        ArrayList<WizObject.WizDocument> documents = new ArrayList<>();
        // Always reads the current default user's database; no user id is passed in.
        WizDatabase db = WizDatabase.getDb(context, WizSystemSettings.getDefaultUserId(context), "");
        // Sort index from the settings: judging by the query each case calls, 0 means modified
        // time, 1 created time, 2 title, and 3 last viewed time.
        int type = WizSystemSettings.getDocumentsSortTypeIndex(context);
        String recentName = context.getString(R.string.setting_widget_recent_notes);
        // Same rule as LargeWidget.showStateIfHasNoNote: an empty location or the recent-notes
        // label means recent notes.
        boolean showRecentNotes = TextUtils.isEmpty(locationName) || TextUtils.equals(locationName, recentName);
        if (showRecentNotes) {
            switch (type) {
                case 0:
                    documents = db.getDocumentsByModifiedTime(WIDGET_DOCUMENT_LOAD_MAX_COUNT);
                    break;
                case 1:
                    // Cases 1 to 3 pass 200 together with the cap of 30; case 0 passes only the
                    // cap.
                    documents = db.getRecentDocumentsByCreatedTime(200, WIDGET_DOCUMENT_LOAD_MAX_COUNT);
                    break;
                case 2:
                    documents = db.getRecentDocumentsByTitle(200, WIDGET_DOCUMENT_LOAD_MAX_COUNT);
                    break;
                case 3:
                    documents = db.getRecentDocumentsByLastViewedTime(200, WIDGET_DOCUMENT_LOAD_MAX_COUNT);
                    break;

                default:
                    break;
            }
        } else {
            switch (type) {
                case 0:
                    // Location lists get no count cap here, so every note the query returns for
                    // that location reaches the widget.
                    documents = db.getDocumentsByLocationSortByModifiedTime(locationName, false);
                    break;
                case 1:
                    documents = db.getDocumentsByLocationSortByCreatedTime(locationName, false);
                    break;
                case 2:
                    documents = db.getDocumentsByLocationSortByTitle(locationName, false);
                    break;
                case 3:
                    documents = db.getDocumentsByLocationSortByLastViewedTime(locationName, false);
                    break;

                default:
                    break;
            }
        }
        return documents;
    }

}
