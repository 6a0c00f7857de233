/*
 * Base for larger widgets that show a row of tool buttons above a notes area. Each broadcast does
 * nothing unless the widget's enabled flag is set. Otherwise onReceive builds fresh RemoteViews,
 * wires every tool button, and shows or hides each button from the widget preferences. It then
 * picks one state in priority order: media eject, login prompt, no notes, or the notes area filled
 * by the subclass. The first three state methods push the views themselves and end the pass.
 * showNotes only sets visibility, so initNotesLayout must push the views.
 */
package cn.lormeza.note.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import cn.lormeza.note.DesktopListenerActivity;
import cn.lormeza.note.R;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizSystemSettings;

public abstract class LargeWidget extends WizWidget {

    /**
     * Default user id, read again on every onReceive and returned by getUserId. An empty or null
     * value means no user is logged in.
     */
    private String mAccountUserId;

    /**
     * Passed to each tool button's intent builder in onReceive.
     */
    protected abstract DesktopListenerActivity.WidgetActionFrom getWidgetActionFrom();

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Exits until onEnabled has stored true under getWidgetStatusKey(), so broadcasts after
        // the last instance is removed change nothing.
        if (!isWidgetRun(context)) return;
        RemoteViews views = new RemoteViews(context.getPackageName(), getWidgetLayoutId());
        mAccountUserId = WizSystemSettings.getDefaultUserId(context);
        DesktopListenerActivity.WidgetActionFrom widgetActionFrom = getWidgetActionFrom();
        // The defaults apply until the settings write these keys: text, photo and record shown,
        // search hidden, and an empty location, which means recent notes.
        SharedPreferences preferences = context.getSharedPreferences("widget", Context.MODE_PRIVATE);
        boolean showText = preferences.getBoolean("TextWidget", true);
        boolean showPhoto = preferences.getBoolean("PhotoWidget", true);
        boolean showRecord = preferences.getBoolean("RecordWidget", true);
        boolean showSearch = preferences.getBoolean("SearchWidget", false);
        String locationName = preferences.getString("LocationName", "");
        // Click handlers are attached even to buttons that are hidden below, so only visibility
        // decides what the user can press.
        initSearchView(context, views, R.id.widget_tools_search, widgetActionFrom);
        initSettingWidgetView(context, views, R.id.widget_tools_setting_widget, widgetActionFrom);
        initHomeView(context, views, R.id.widget_tools_home);
        initTextNoteView(context, views, R.id.widget_tools_text, widgetActionFrom);
        initPhotoNoteView(context, views, R.id.widget_tools_photo, widgetActionFrom);
        initRecordNoteView(context, views, R.id.widget_tools_record, widgetActionFrom);
        if (showText) {
            views.setViewVisibility(R.id.widget_tools_text, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_tools_text, View.GONE);
        }
        if (showPhoto) {
            views.setViewVisibility(R.id.widget_tools_photo, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_tools_photo, View.GONE);
        }
        if (showRecord) {
            views.setViewVisibility(R.id.widget_tools_record, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_tools_record, View.GONE);
        }
        if (showSearch) {
            views.setViewVisibility(R.id.widget_tools_search, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_tools_search, View.GONE);
        }
        // Eject is checked before login, so a MEDIA_EJECT broadcast shows the eject state even
        // when no user is logged in.
        if (showMediaEjectStateIfEject(context, views, intent)) return;
        if (TextUtils.isEmpty(mAccountUserId)) {//没有登录
            showLogin(context, views);
            return;
        }

        // Reached only with a logged-in user; a true result means the no-note state is already
        // pushed.
        if (showStateIfHasNoNote(context, mAccountUserId, views, locationName)) return;
        showNotes(views);
        initNotesLayout(context, views, intent, locationName);
    }

    protected abstract int getWidgetLayoutId();

    protected abstract int getNotesLayoutId();

    protected String getUserId() {
        return mAccountUserId;
    }

    /**
     * Shows only the login prompt, points its button at the cached home PendingIntent, and pushes
     * the views.
     */
    private void showLogin(Context context, RemoteViews views) {
        views.setViewVisibility(R.id.widget_state_login, View.VISIBLE);
        views.setViewVisibility(getNotesLayoutId(), View.GONE);
        views.setViewVisibility(R.id.widget_state_has_no_note, View.GONE);
        views.setViewVisibility(R.id.widget_state_media_eject, View.GONE);
        views.setOnClickPendingIntent(R.id.widget_login, getEnterHomePendingIntent(context));
        updateWidgetByAppWidgetManager(context, views);
    }

    /**
     * Only the MEDIA_EJECT action matches; for any other action nothing is touched and false is
     * returned.
     */
    private boolean showMediaEjectStateIfEject(Context context, RemoteViews views, Intent intent) {
        String action = intent.getAction();
        if ("android.intent.action.MEDIA_EJECT".equals(action)) {
            views.setViewVisibility(R.id.widget_state_media_eject, View.VISIBLE);
            views.setViewVisibility(R.id.widget_state_has_no_note, View.GONE);
            views.setViewVisibility(R.id.widget_state_login, View.GONE);
            views.setViewVisibility(getNotesLayoutId(), View.GONE);
            updateWidgetByAppWidgetManager(context, views);
            return true;
        }
        return false;
    }

    /**
     * Returns false when there are notes to list; otherwise it shows only the no-note state,
     * pushes it, and returns true.
     */
    private boolean showStateIfHasNoNote(Context context, String userId, RemoteViews views, String locationName) {
        String recentName = context.getString(R.string.setting_widget_recent_notes);
        // Either an empty location or the localized recent-notes label selects recent notes, the
        // same rule loadDocumentsForWidget uses.
        boolean showRecentNotes = TextUtils.isEmpty(locationName) || TextUtils.equals(locationName, recentName);
        if (showRecentNotes) {
            WizDatabase db = WizDatabase.getDb(context, userId, "");
            if (db.hasDocuments()) return false;
        }
        // Reached for a named location, or for recent notes when the database has no documents.
        // The location check then runs with the empty string or the recent label as the location.
        WizDatabase db = WizDatabase.getDb(context, userId, "");
        if (db.hasDocumentsByLocation(locationName)) return false;
        views.setViewVisibility(R.id.widget_state_has_no_note, View.VISIBLE);
        views.setViewVisibility(R.id.widget_state_media_eject, View.GONE);
        views.setViewVisibility(R.id.widget_state_login, View.GONE);
        views.setViewVisibility(getNotesLayoutId(), View.GONE);
        updateWidgetByAppWidgetManager(context, views);
        return true;
    }

    /**
     * Does not push the views; the subclass's initNotesLayout, called right after, has to call
     * updateWidgetByAppWidgetManager.
     */
    private void showNotes(RemoteViews views) {
        views.setViewVisibility(getNotesLayoutId(), View.VISIBLE);
        views.setViewVisibility(R.id.widget_state_has_no_note, View.GONE);
        views.setViewVisibility(R.id.widget_state_media_eject, View.GONE);
        views.setViewVisibility(R.id.widget_state_login, View.GONE);
    }

    /**
     * Fills the notes area for the chosen location; runs only after a user id is known and notes
     * were found.
     */
    protected abstract void initNotesLayout(Context context, RemoteViews views, Intent intent, String locationName);

}
