/*
 * Base activity for the app's screens. Before the framework creates the activity, it picks a theme
 * from a stored index and adjusts it for editor and login screens. It registers the activity with
 * the application and the events center, and undoes that in onDestroy. Content layouts are wrapped
 * in a shared base layout whose toolbar's up arrow finishes the screen. A "change_theme" message
 * recreates the activity, and the pause/stop hooks track the top activity and clear the
 * certificate password unless the camera flag is set.
 */
package cn.lormeza.note;

import android.content.pm.PackageManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.lormeza.note.sdk.PermissionUtil;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.api.WizEventsCenter;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.CertHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class WizBaseActivity extends AppCompatActivity implements WizEventsCenter.WizMiscMessageListener {

    /**
     * Set to this in onCreate, so anonymous listeners in subclasses can reach the activity without
     * a qualified this.
     */
    protected Activity mActivity;
    /**
     * Activities named here keep their manifest theme. The check matches the exact runtime class
     * name, so a subclass of a listed class is still themed.
     */
    private List<String> mIgnoreThemeActivities = new ArrayList<String>() {
        {
            add(MainActivity.class.getName());
            add(WizTakePhotoActivity.class.getName());
            add(CreateNoteActivity.class.getName());
            add(ImageBrowserActivity.class.getName());
            add(ShareListenerActivity.class.getName());
        }
    };

    /**
     * Themes that editor activities swap for an edit-specific theme. Theme_Wiz_Night is absent on
     * purpose of the later checks, which give it its own edit variant.
     */
    private List<Integer> changeThemes = new ArrayList<Integer>() {
        {
            add(R.style.Theme_Wiz_Blue);
            add(R.style.Theme_Wiz_Pink);
            add(R.style.Theme_Wiz_White);
            add(R.style.Theme_Wiz_Black);
            add(R.style.Theme_Wiz_Universe);
            add(R.style.Theme_Wiz_Autumn);
            add(R.style.Theme_Wiz_Spring);
        }
    };
    /**
     * While true, onPause keeps this activity registered as the top activity and onStop skips
     * clearing the certificate password. Subclasses set it.
     */
    protected boolean isOpenCamera = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the theme is in place before the framework and any layout
        // inflation read theme attributes.
        setActivityTheme();
        super.onCreate(savedInstanceState);
        // Paired with removeActivity in onDestroy.
        WizApplication.putActivity(this);
        mActivity = this;
        // Removed again in onDestroy. Until then every "change_theme" message reaches
        // onMiscMessage.
        WizEventsCenter.addMiscMessageListener(this);
    }

    /**
     * Only valid after R.layout.activity_base has been set as content. Earlier the lookup gives
     * null and the addView/inflate callers fail.
     */
    private LinearLayout getBaseLayout() {
        return (LinearLayout) findViewById(R.id.activity_base_layout);
    }

    /**
     * The caller's view becomes a child of the base LinearLayout, and the toolbar is then looked
     * up by R.id.toolbar in the resulting hierarchy.
     */
    @Override
    public void setContentView(View view) {
        super.setContentView(R.layout.activity_base);
        getBaseLayout().addView(view);
        setupToolbar();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.activity_base);
        LinearLayout baseLayout = getBaseLayout();
        // attachToRoot is true, so the XML root's layout params are resolved against the
        // LinearLayout and the inflated tree is added directly.
        LayoutInflater.from(this).inflate(layoutResID, baseLayout, true);
        setupToolbar();
    }

    /**
     * Skips the base layout; the toolbar is looked up in the given layout itself.
     */
    public void setContentViewWithoutBaseLayout(int layoutResID) {
        super.setContentView(layoutResID);
        setupToolbar();
    }

    /**
     * Unlike the int overload, this one does no toolbar setup.
     */
    public void setContentViewWithoutBaseLayout(View view) {
        super.setContentView(view);
    }

    /**
     * Installs the toolbar as the support action bar and enables the up arrow, whose click arrives
     * in onOptionsItemSelected as android.R.id.home.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * 隐藏toolbar
     */
    protected void hideToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /**
     * 默认支持返回键
     *
     * @param item action item.
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setContentView(final View view, final ViewGroup.LayoutParams params) {
        // Any call to this overload throws. Content must go through setContentView(View),
        // setContentView(int) or setContentViewWithoutBaseLayout.
        throw new RuntimeException("not support method");
    }

    private boolean isIgnoreTheme() {
        String className = this.getComponentName().getClassName();
        return mIgnoreThemeActivities.contains(className);
    }

    private void setActivityTheme() {
        if (isIgnoreTheme()) {
            return;
        }
        int themeId;
        // Maps the stored index to a style. For example, 1 gives Universe and 5 gives Night. An
        // index outside 0–7 leaves 0, which no later check changes except the login override.
        int themeIndex = WizSystemSettings.getThemeIndex(this);
        switch (themeIndex) {
            case 0:
                themeId = R.style.Theme_Wiz_Blue;
                break;
            case 1:
                themeId = R.style.Theme_Wiz_Universe;
                break;
            case 2:
                themeId = R.style.Theme_Wiz_Pink;
                break;
            case 3:
                themeId = R.style.Theme_Wiz_Black;
                break;
            case 4:
                themeId = R.style.Theme_Wiz_White;
                break;
            case 5:
                themeId = R.style.Theme_Wiz_Night;
                break;
            case 6:
                themeId = R.style.Theme_Wiz_Autumn;
                break;
            case 7:
                themeId = R.style.Theme_Wiz_Spring;
                break;
            default:
                themeId = 0;
                break;
        }

        // Example: index 2 (Pink) in a WizDocumentActivity becomes Theme_Wiz_Default_Edit. Index 5
        // (Night) is not in changeThemes and is handled by the next check instead.
        if ((this instanceof WizDocumentActivity) && changeThemes.contains(themeId)) {
            themeId = R.style.Theme_Wiz_Default_Edit;
        }


        if ((this instanceof WizDocumentActivity) && themeId == R.style.Theme_Wiz_Night) {
            themeId = R.style.Theme_Wiz_Night_Edit;
        }

        //coRect编辑页面主题的解析
        if ((this instanceof CoReactActivity) && changeThemes.contains(themeId)) {
            themeId = R.style.Theme_Wiz_Default_Edit_React;
        }
        //coReact夜间主题
        if ((this instanceof CoReactActivity) && themeId == R.style.Theme_Wiz_Night) {
            themeId = R.style.Theme_Wiz_Night_Edit_React;
        }


        // Login screens use Blue for every theme except Night. For example, index 6 (Autumn) gives
        // Blue and index 5 gives Night.
        setTheme((this instanceof WizLoginActivity) && themeId != R.style.Theme_Wiz_Night ? R.style.Theme_Wiz_Blue
                : themeId);
    }

    /**
     * Also applies the theme to the Application object and the application context, so theme
     * lookups through those contexts match the activity.
     */
    @Override
    public void setTheme(int resid) {
        super.setTheme(resid);
        getApplication().setTheme(resid);
        getApplicationContext().setTheme(resid);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with removeTopActivity in onPause and onDestroy.
        WizApplication.putTopActivity(this);
        WizLocalMisc.onRestartActionStartPasswordProtect(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the certificate password only once the whole app is in the background, not on
        // every activity stop.
        if (WizLocalMisc.isWizApplicationBackground()) {
            // 后台运行
            // hiden的时候清除证书
            // 正在使用摄像头不清除
            if (!isOpenCamera) {
                CertHelper.getInstance().clearCertPassword();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While the camera flag is set, the activity stays registered as top activity across the
        // pause.
        if (!isOpenCamera) {
            WizApplication.removeTopActivity(this);
        }
        WizLocalMisc.onStopActionCheckAppForeground(this);
    }

    @Override
    protected void onDestroy() {
        //要想在把事件集合注销，否则无法进行垃圾回收
        WizEventsCenter.removeMiscMessageListener(this);
        WizApplication.removeActivity(this);
        // Repeated here because onPause skips the removal while isOpenCamera is true.
        WizApplication.removeTopActivity(this);
        // Runs before super.onDestroy while the activity is still the context held by the input
        // method manager's views.
        fixInputMethodManagerLeak(this);
        super.onDestroy();
    }


    /**
     * Reads four named fields of the InputMethodManager class by reflection and nulls each one
     * that holds a View whose context is destContext. getDeclaredField sees only that exact class.
     * A missing field throws, and the empty catch moves on to the next name.
     */
    private void fixInputMethodManagerLeak(Context destContext) {
        if (destContext == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) destContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }

        String[] arr = new String[]{"mLastSrvView", "mCurRootView", "mServedView", "mNextServedView"};
        Field f = null;
        Object obj_get = null;
        for (int i = 0; i < arr.length; i++) {
            String param = arr[i];
            try {
                f = imm.getClass().getDeclaredField(param);
                if (!f.isAccessible()) {
                    f.setAccessible(true);
                }
                obj_get = f.get(imm);
                // Views belonging to other activities are left in place.
                if (obj_get != null && obj_get instanceof View) {
                    View v_get = (View) obj_get;
                    if (v_get.getContext() == destContext) { // 被InputMethodManager持有引用的context是想要目标销毁的
                        f.set(imm, null);
                    }
                }
            } catch (Throwable t) {
            }
        }
    }

    @Override
    public void onMiscMessage(String name) {
        // recreate runs onCreate again, so setActivityTheme reads the newly stored theme index.
        if (TextUtils.equals("change_theme", name)) {
            recreate();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Called once per result, before the per-permission hooks.
        PermissionUtil.executeTask(requestCode);
        // Bounded by both arrays, so empty result arrays invoke no hook.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permissions[i], requestCode);
            } else {
                // shouldShowAgain passes the system's rationale flag for that permission through
                // to the subclass.
                onPermissionDeny(permissions[i], requestCode, ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]));
            }
        }
    }

    /** Asks for one permission; the answer comes to onPermissionGranted or onPermissionDeny. */
    protected void requestPermission(String permission, int requestCode) {
        // An already granted permission calls onPermissionGranted at once. No dialog is shown, and
        // onRequestPermissionsResult (with its PermissionUtil.executeTask call) does not run.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted(permission, requestCode);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    /**
     * No-op hooks; subclasses override the ones they need.
     */
    protected void onPermissionGranted(String permission, int requestCode) {
    }

    protected void onPermissionDeny(String permission, int requestCode, boolean shouldShowAgain) {
    }
}
