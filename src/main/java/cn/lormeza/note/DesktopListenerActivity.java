package cn.lormeza.note;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.lormeza.analytics.Analytics;
import cn.lormeza.note.password.PasswordProtectActivity;
import cn.lormeza.note.sdk.ActivityHelper;
import cn.lormeza.note.sdk.LaunchEditDocumentHelper;
import cn.lormeza.note.sdk.LaunchEditDocumentHelper.LaunchType;
import cn.lormeza.note.service.NotifyService;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.NetworkUtil;

/**
 * Where home-screen widgets, launcher shortcuts and notifications send the user. It shows nothing
 * itself: it reads the intent's action and extras, opens the screen they name and finishes. With
 * no user signed in it opens MainActivity instead. Like MainActivity, it leaves the password lock
 * to the screen it opens.
 */
public class DesktopListenerActivity extends WizBaseActivity implements PasswordProtectActivity.IgnorePasswordProtect {

    /**
     * The widget an intent comes from; it is recorded with the action.
     */
    public enum WidgetActionFrom {
        BIG_WIDGET, LIST_WIDGET, SINGLE_WIDGET, SMALL_WIDGET
    }

    private static final String ACTION_PREFIX = "cn.lormeza.note.desktop.";
    private static final String ACTION_HOME = ACTION_PREFIX + "HOME";
    private static final String ACTION_MESSAGES = ACTION_PREFIX + "MESSAGES";
    private static final String ACTION_NEW_NOTE = ACTION_PREFIX + "NEW_NOTE";
    private static final String ACTION_NEW_PHOTO_NOTE = ACTION_PREFIX + "NEW_PHOTO_NOTE";
    private static final String ACTION_NEW_RECORD_NOTE = ACTION_PREFIX + "NEW_RECORD_NOTE";
    private static final String ACTION_NEW_PAINTING_NOTE = ACTION_PREFIX + "NEW_PAINTING_NOTE";
    private static final String ACTION_NEW_VOICE_TO_TEXT_NOTE = ACTION_PREFIX + "NEW_VOICE_TO_TEXT_NOTE";
    private static final String ACTION_CAMERA_FOR_COMPUTER = ACTION_PREFIX + "CAMERA_FOR_COMPUTER";
    private static final String ACTION_SEARCH = ACTION_PREFIX + "SEARCH";
    private static final String ACTION_SETTING_WIDGET = ACTION_PREFIX + "SETTING_WIDGET";
    private static final String ACTION_VIEW_NOTE = ACTION_PREFIX + "VIEW_NOTE";
    private static final String ACTION_VIEW_LOCATION = ACTION_PREFIX + "VIEW_LOCATION";
    private static final String ACTION_VIEW_TAG = ACTION_PREFIX + "VIEW_TAG";

    private static final String EXTRA_FROM = "From";
    private static final String EXTRA_KB_GUID = "KbGuid";
    private static final String EXTRA_DOCUMENT_GUID = "DocumentGuid";
    private static final String EXTRA_LOCATION = "Location";
    private static final String EXTRA_TAG_GUID = "TagGuid";
    private static final String EXTRA_FROM_MESSAGE = "FromMessage";

    /**
     * Set while a note is being created or opened in the background. The screen that opens covers
     * this one, which then finishes in onStop.
     */
    private boolean mLaunching;

    /**
     * Every intent gets its own action and carries only strings and booleans: launcher shortcuts
     * need an action and keep their extras in a persistable bundle, and pending intents that share
     * a request code stay apart by action. The activity is started outside any of the app's
     * screens, hence a new task.
     */
    private static Intent getIntent(Context context, String action) {
        Intent intent = new Intent(context, DesktopListenerActivity.class);
        intent.setAction(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private static Intent getWidgetIntent(Context context, String action, WidgetActionFrom from) {
        Intent intent = getIntent(context, action);
        intent.putExtra(EXTRA_FROM, from.name());
        return intent;
    }

    public static Intent getHomeIntent(Context context) {
        return getIntent(context, ACTION_HOME);
    }

    public static Intent getMessagesIntent(Context context) {
        return getIntent(context, ACTION_MESSAGES);
    }

    public static Intent getNoteIntent(Context context, WidgetActionFrom from) {
        return getWidgetIntent(context, ACTION_NEW_NOTE, from);
    }

    public static Intent getPhotoNoteIntent(Context context, WidgetActionFrom from) {
        return getWidgetIntent(context, ACTION_NEW_PHOTO_NOTE, from);
    }

    public static Intent getRecordNoteIntent(Context context, WidgetActionFrom from) {
        return getWidgetIntent(context, ACTION_NEW_RECORD_NOTE, from);
    }

    public static Intent getPaintingNoteIntent(Context context, WidgetActionFrom from) {
        return getWidgetIntent(context, ACTION_NEW_PAINTING_NOTE, from);
    }

    public static Intent getVoiceToTextNoteIntent(Context context, WidgetActionFrom from) {
        return getWidgetIntent(context, ACTION_NEW_VOICE_TO_TEXT_NOTE, from);
    }

    public static Intent getCameraForComputerIntent(Context context, WidgetActionFrom from) {
        return getWidgetIntent(context, ACTION_CAMERA_FOR_COMPUTER, from);
    }

    public static Intent getSearchIntent(Context context, WidgetActionFrom from) {
        return getWidgetIntent(context, ACTION_SEARCH, from);
    }

    public static Intent getSettingWidgetIntent(Context context, WidgetActionFrom from) {
        return getWidgetIntent(context, ACTION_SETTING_WIDGET, from);
    }

    /**
     * The same kbGuid and docGuid always give an equal intent, so a launcher can match a
     * shortcut to remove against the one it installed. An empty kbGuid means the personal kb.
     */
    public static Intent getViewNoteIntent(Context context, String kbGuid, String docGuid) {
        return getViewNoteIntent(context, kbGuid, docGuid, false);
    }

    /**
     * @param fromMessage the intent comes from a message notification; opening it counts the
     *                    notified messages as seen.
     */
    public static Intent getViewNoteIntent(Context context, String kbGuid, String docGuid, boolean fromMessage) {
        Intent intent = getIntent(context, ACTION_VIEW_NOTE);
        intent.putExtra(EXTRA_KB_GUID, kbGuid);
        intent.putExtra(EXTRA_DOCUMENT_GUID, docGuid);
        intent.putExtra(EXTRA_FROM_MESSAGE, fromMessage);
        return intent;
    }

    public static Intent getViewLocationIntent(Context context, String kbGuid, String location) {
        Intent intent = getIntent(context, ACTION_VIEW_LOCATION);
        intent.putExtra(EXTRA_KB_GUID, kbGuid);
        intent.putExtra(EXTRA_LOCATION, location);
        return intent;
    }

    public static Intent getViewTagIntent(Context context, String kbGuid, String tagGuid) {
        Intent intent = getIntent(context, ACTION_VIEW_TAG);
        intent.putExtra(EXTRA_KB_GUID, kbGuid);
        intent.putExtra(EXTRA_TAG_GUID, tagGuid);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated screen has already sent its launch on its way.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        if (TextUtils.isEmpty(WizAccountSettings.getUserId(this))) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        dispatch(getIntent());
    }

    private void dispatch(Intent intent) {
        String action = intent.getAction();
        String from = intent.getStringExtra(EXTRA_FROM);
        if (from != null && action != null && action.startsWith(ACTION_PREFIX)) {
            Analytics.getInstance().recordAction("DesktopWidget_" + from + "_"
                    + action.substring(ACTION_PREFIX.length()));
        }
        String kbGuid = intent.getStringExtra(EXTRA_KB_GUID);
        if (ACTION_NEW_NOTE.equals(action)) {
            startNewNote(LaunchType.Text);
        } else if (ACTION_NEW_PHOTO_NOTE.equals(action)) {
            startNewNote(LaunchType.Camera);
        } else if (ACTION_NEW_RECORD_NOTE.equals(action)) {
            startNewNote(LaunchType.Audio);
        } else if (ACTION_NEW_PAINTING_NOTE.equals(action)) {
            startNewNote(LaunchType.Paint);
        } else if (ACTION_NEW_VOICE_TO_TEXT_NOTE.equals(action)) {
            startNewNote(LaunchType.VoiceToText);
        } else if (ACTION_VIEW_NOTE.equals(action)) {
            if (intent.getBooleanExtra(EXTRA_FROM_MESSAGE, false)) {
                NotifyService.resetUnreadMessagesCount();
            }
            viewNote(kbGuid, intent.getStringExtra(EXTRA_DOCUMENT_GUID));
        } else {
            if (ACTION_MESSAGES.equals(action)) {
                NotifyService.resetUnreadMessagesCount();
                ActivityHelper.startMessages(this);
            } else if (ACTION_CAMERA_FOR_COMPUTER.equals(action)) {
                CameraForComputerActivity.start(this);
            } else if (ACTION_SEARCH.equals(action)) {
                SearchResultActivity.start(this, "", "");
            } else if (ACTION_SETTING_WIDGET.equals(action)) {
                SettingWidgetActivity.start(this);
            } else if (ACTION_VIEW_LOCATION.equals(action)) {
                NoteListActivity.start(this, kbGuid, NoteListActivity.NoteListType.LIST_TYPE_DIRECTORY,
                        intent.getStringExtra(EXTRA_LOCATION));
            } else if (ACTION_VIEW_TAG.equals(action)) {
                NoteListActivity.start(this, kbGuid, NoteListActivity.NoteListType.LIST_TYPE_TAG,
                        intent.getStringExtra(EXTRA_TAG_GUID));
            } else {
                // ACTION_HOME, and any intent without a known action.
                ActivityHelper.startAccountHomeActivity(this);
            }
            finish();
        }
    }

    /**
     * A new note of the given kind in the personal kb's default folder, as the floating button
     * makes it.
     */
    private void startNewNote(LaunchType type) {
        mLaunching = true;
        LaunchEditDocumentHelper.startNormal(this, "", "", "", type);
        // Offline the helper only shows a message and opens nothing.
        if (!NetworkUtil.isOnline()) {
            finish();
        }
    }

    private void viewNote(String kbGuid, String docGuid) {
        if (TextUtils.isEmpty(docGuid)) {
            finish();
            return;
        }
        mLaunching = true;
        LaunchEditDocumentHelper.startView(this, kbGuid, docGuid, new LaunchEditDocumentHelper.StartCallback() {
            @Override
            public void onResult(boolean started) {
                if (!started) {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mLaunching) {
            finish();
        }
    }
}
