/*
 * Hosts a React Native screen for a note, through the shared WizCoReact, inside a plain
 * FrameLayout. getAppProperties supplies the React app's initial properties: note and user
 * identifiers, navigation colours, theme and language. Lifecycle, configuration, back and menu-key
 * events are forwarded to the ReactInstanceManager. Keyboard visibility changes and inserted
 * images are pushed to JavaScript as device events. onActivityResult handles results from the
 * photo, tag and folder pickers. Images are sent to the page as base64 data URIs, while tag or
 * folder choices are written straight to the note's document in the local database.
 */
package cn.lormeza.note;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;

import cn.lormeza.note.ui.WizCoReact;
import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.TimeUtil;
import cn.lormeza.sdk.util.WizMisc;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.util.List;
import java.util.Locale;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import org.apache.commons.io.FileUtils;

public class CoReactActivity extends WizBaseActivity implements DefaultHardwareBackBtnHandler, WizCoReact.Helper {

    /**
     * Set in onCreate from WizCoReact. The lifecycle methods check it for null, but emit and
     * onConfigurationChanged use it unchecked, so they rely on onCreate having run.
     */
    private ReactInstanceManager mReactInstanceManager;

    /**
     * Within this class the "kbGuid" extra is used for the local database lookup, while the
     * "realKbGuid" extra is what the React page receives under the name kbGuid.
     */
    @Override
    public String getKbGuid() {
        return getIntent().getStringExtra("kbGuid");
    }

    private String getRealKbGuid() {
        return getIntent().getStringExtra("realKbGuid");
    }

    /**
     * Returns null when the launching intent carried no "document" extra.
     */
    @Override
    public String getDocGuid() {
        WizObject.WizDocument document = getIntent().getParcelableExtra("document");
        return document == null ? null : document.guid;
    }

    /**
     * Bundle layout: "notePlusUrl", a "params" bundle of identifiers, the "navColor" and
     * "navTintColor" strings, and a "config" bundle holding theme, language and dark-mode colours.
     */
    @Override
    public Bundle getAppProperties() {
        Context context = this;
        int themeIndex = WizSystemSettings.getThemeIndex(context);
        // Only theme index 5 counts as dark. The same test in onCreate picks the window
        // background, so the two must stay in step or the background and the React theme would
        // disagree.
        boolean isDark = themeIndex == 5;

        Bundle properties = new Bundle();

        properties.putString("notePlusUrl", WizApiUrl2.getInstance().getNotePlusUrl());

        Bundle defaultParams = new Bundle();
        defaultParams.putString("kbGuid", getRealKbGuid());
        defaultParams.putString("docGuid", getDocGuid());
        defaultParams.putString("userGuid", getUserGuid());
        defaultParams.putString("displayName", getDisplayName());
        properties.putBundle("params", defaultParams);

        Bundle config = new Bundle();
        if (isDark) {
            // 暗黑模式下
            properties.putString("navColor", "#1f2126");
            properties.putString("navTintColor", "#bdcae0");
            config.putString("theme", "dark");
        } else {
            // 白天模式下
            properties.putString("navColor", "#ffffff");
            properties.putString("navTintColor", "#484642");
            config.putString("theme", "light");
        }

        Locale locale = Locale.getDefault();
        // Builds language_country in lower case. For example, zh_CN gives "zh_cn", and a locale
        // with an empty country such as plain German gives "de_". Any English locale, such as
        // en_GB, is then collapsed to "en".
        String lang = locale.getLanguage().toLowerCase() + '_' + locale.getCountry().toLowerCase();
        if (lang.startsWith("en"))
            lang = "en"; // 美国 英国 澳大利亚 都算英语
        config.putString("lang", lang);
        config.putString("darkBgColor", "#1f2126");
        config.putString("darkTextColor", "#7990b6");
        config.putString("darkBrightness", "0.5");

        properties.putBundle("config", config);
        return properties;
    }

    private String getUserGuid() {
        return getIntent().getStringExtra("userGuid");
    }

    private String getDisplayName() {
        return getIntent().getStringExtra("displayName");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = this;
        int themeIndex = WizSystemSettings.getThemeIndex(context);
        boolean isDark = themeIndex == 5;
        FrameLayout layout = new FrameLayout(context);
        // The root background uses the same colours as navColor, so the screen behind the React
        // view matches the chosen theme.
        layout.setBackgroundColor(Color.parseColor(isDark ? "#1f2126" : "#ffffff"));
        setContentViewWithoutBaseLayout(layout);

        WizCoReact coReact = WizCoReact.getInstance(this);
        coReact.onCreate(this, this);
        mReactInstanceManager = coReact.getManager();
        layout.addView(coReact.getRootView());

        // Keyboard open and close changes are relayed to JavaScript as onKeyboardShow and
        // onKeyboardHide events.
        KeyboardVisibilityEvent.setEventListener(this,
            new KeyboardVisibilityEventListener() {
                @Override
                public void onVisibilityChanged(boolean isOpen) {
                    if (isOpen) {
                        showKeyboard(0);
                    } else {
                        hideKeyboard();
                    }
                }
            });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // React Native also needs configuration changes, such as rotation or dark mode, to update
        // its own state.
        mReactInstanceManager.onConfigurationChanged(this, newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.co_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * React Native calls this when JavaScript does not handle a back press, so it falls through to
     * the normal Activity back behaviour.
     */
    @Override
    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onHostPause(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onHostResume(this, this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onHostDestroy(this);
        }
        // Also tells the shared WizCoReact instance that this screen is gone, after the manager
        // has been notified.
        WizCoReact.getInstance(this).onDestroy();
    }

    /**
     * Back is offered to JavaScript first, which can consume it or hand it back through
     * invokeDefaultOnBackPressed.
     */
    @Override
    public void onBackPressed() {
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key opens React Native's developer options dialog instead of the
        // options menu.
        if (keyCode == KeyEvent.KEYCODE_MENU && mReactInstanceManager != null) {
            mReactInstanceManager.showDevOptionsDialog();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Sends a named device event to JavaScript. If the React context has not been created yet, for
     * example when the keyboard toggles before the page has loaded, the event is dropped.
     */
    private void emit(String event, WritableMap data) {
        ReactContext context = mReactInstanceManager.getCurrentReactContext();
        if (context == null)
            return;
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        emitter.emit(event, data);
    }

    private void showKeyboard(int height) {
        WritableMap map = Arguments.createMap();
        float density = getResources().getDisplayMetrics().density;
        map.putInt("keyboardHeight", 0);
        map.putInt("animationDuration", 1);
        emit("onKeyboardShow", map);
    }

    /**
     * Both keyboard events carry the same two keys, keyboardHeight and animationDuration, so the
     * JavaScript side reads them the same way.
     */
    private void hideKeyboard() {
        WritableMap map = Arguments.createMap();
        map.putInt("keyboardHeight", 0);
        map.putInt("animationDuration", 1);
        emit("onKeyboardHide", map);
    }

    /**
     * Sends one image to the page as a file name plus a data URI string.
     */
    private void insertImage(String name, String data) {
        WritableMap map = Arguments.createMap();
        map.putString("name", name);
        map.putString("data", data);
        emit("onInsertImage", map);
    }

    /**
     * Only a single picked path is handled; a null list or more than one path is ignored.
     */
    private void insertImage(List<String> paths) {
        if (paths == null)
            return;
        if (paths.size() != 1)
            return;
        try {
            // Example: for "/sdcard/photo.jpg" the extension is "jpg" and the type is
            // "image/jpeg". The name becomes "<new guid>.jpg" and the data becomes
            // "data:image/jpeg;base64,…".
            String ext = MimeTypeMap.getFileExtensionFromUrl(paths.get(0));
            if (ext == null)
                return;
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            String id = WizMisc.genGUID();
            File file = new File(paths.get(0));
            String base64 = "data:" + type + ";base64," +
                    Base64.encodeToString(FileUtils.readFileToByteArray(file), Base64.NO_WRAP);
            insertImage(id + "." + ext, base64);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picker results are ignored. Camera and gallery results both go to
        // the same insertImage path.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == WizTakePhotoActivity.CAMERA_CODE) {
            insertImage(WizTakePhotoActivity.getImagePaths(data));
        } else if (requestCode == WizTakePhotoActivity.PICK_CODE) {
            insertImage(WizTakePhotoActivity.getImagePaths(data));
        } else if (requestCode == SelectTagActivity.ACTIVITY_ID) {
            String tagGuids = SelectTagActivity.getSelectedTagGuids(data);
            String userId = WizAccountSettings.getUserId(getApplication());
            WizDatabase db = WizDatabase.getDb(getApplication(), userId, getKbGuid());
            WizObject.WizDocument document = db.getDocumentByGuid(getDocGuid());
            // The document is rewritten only when the picked tag GUIDs differ from its current
            // ones. It is then marked locally changed and given a fresh modification time before
            // it is saved.
            if (!WizMisc.textEquals(tagGuids, document.tagGUIDs)) {
                document.localChanged = 2;
                document.dateModified = TimeUtil.getCurrentStringWithSqlPattern();
                document.tagGUIDs = tagGuids;
                db.saveLocalDocument(document, true);
            }
        } else if (SelectFolderActivity.ACTIVITY_ID == requestCode) {
            // The folder choice is always saved. In a personal knowledge base it becomes the
            // document's location; otherwise the picked value is stored as the document's tag
            // GUIDs.
            String folder = SelectFolderActivity.getSelectedFoleder(data);
            String userId = WizAccountSettings.getUserId(getApplication());
            WizDatabase db = WizDatabase.getDb(getApplication(), userId, getKbGuid());
            WizObject.WizDocument document = db.getDocumentByGuid(getDocGuid());
            document.localChanged = 2;
            document.dateModified = TimeUtil.getCurrentStringWithSqlPattern();
            if (db.isPersonalKb()) {
                document.location = folder;
            } else {
                document.tagGUIDs = folder;
            }
            db.saveLocalDocument(document, true);
        }
    }
}
