/*
 * Hosts a React Native screen named "CoWorkNoteView" and exposes native modules that its script
 * calls back into. One shared ReactInstanceManager is built on first use. Each hosting screen
 * calls onCreate with a Helper that supplies the knowledge base GUID, the document GUID and the
 * initial props, and calls onDestroy when it leaves. The WizRCTManager module reads those GUIDs
 * through the outer helper field, so its database work targets whichever screen last ran onCreate.
 * Its methods open the local WizDatabase for the signed-in user and that knowledge base, update
 * the document, show a picker or menu on the current activity, or download and open attachments.
 */
package cn.lormeza.note.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import cn.lormeza.note.R;
import cn.lormeza.note.SelectFolderActivity;
import cn.lormeza.note.WebViewActivity;
import cn.lormeza.note.WizTakePhotoActivity;
import cn.lormeza.note.sdk.ActivityHelper;
import cn.lormeza.note.sdk.PermissionUtil;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizKSXmlRpcServer;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizAbstractDatabase;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.HttpUtil;
import cn.lormeza.sdk.util.SystemAppUtil;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.UnitUtil;
import cn.lormeza.sdk.util.WizMisc;

import com.facebook.react.PackageList;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.util.ReactFindViewUtil;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps one process-wide instance, so the manager and its packages are built once and shared by
 * every screen that hosts the editor.
 */
public class WizCoReact {

    /**
     * Supplied by the hosting screen. WizRCTManager calls it for every GUID lookup, and
     * getAppProperties becomes the initial props of the root view made in onCreate.
     */
    public interface Helper {
        String getKbGuid();

        String getDocGuid();

        Bundle getAppProperties();
    }

    private final ReactInstanceManager manager;
    private ReactRootView rootView;
    private Helper helper;

    /**
     * Set by init and returned by getInstance. Nothing here clears it, so it outlives any single
     * activity.
     */
    private static WizCoReact instance;

    /**
     * Builds the instance only on the first call. Later calls ignore the activity argument and
     * return the existing instance.
     */
    public static WizCoReact getInstance(Activity activity) {
        if (instance == null) {
            synchronized (WizCoReact.class) {
                init(activity);
            }
        }
        return instance;
    }

    /**
     * Unconditionally replaces any existing instance with one built from this activity's
     * application.
     */
    public static void init(Activity activity) {
        instance = new WizCoReact(activity);
    }

    private WizCoReact(Activity activity) {
        // Starts from the autolinked package list and appends WizRCTPackage, so the script can
        // find the WizRCTManager and WizRCTViewControllerModule modules.
        List<ReactPackage> packageArrayList = new PackageList(activity.getApplication()).getPackages();
        packageArrayList.add(new WizRCTPackage());
        // Loads the bundled asset index.android.bundle with developer support off, so the script
        // comes from the APK, and starts in the BEFORE_RESUME lifecycle state.
        manager = ReactInstanceManager.builder()
                .setApplication(activity.getApplication())
                .setBundleAssetName("index.android.bundle")
                .setJSMainModulePath("index")
                .addPackages(packageArrayList)
                .setUseDeveloperSupport(false)
                .setInitialLifecycleState(LifecycleState.BEFORE_RESUME)
                .build();

        // This root view is a local and is not stored in the field. The view that getRootView
        // returns is the one created in onCreate.
        ReactRootView rootView = new ReactRootView(activity);
        rootView.startReactApplication(manager, "CoWorkNoteView");
    }

    /**
     * Must run before the modules read any GUID. It stores the helper and mounts a new root view
     * with the helper's properties. It replaces any earlier reference without unmounting that
     * view; only onDestroy unmounts.
     */
    public void onCreate(Activity activity, Helper helper) {
        this.helper = helper;
        rootView = new ReactRootView(activity);
        rootView.startReactApplication(manager, "CoWorkNoteView", helper.getAppProperties());
    }

    /**
     * Clears the helper, unmounts the root view and keeps the manager. Module methods that read a
     * GUID need onCreate to have run again.
     */
    public void onDestroy() {
        helper = null;
        if (rootView != null) {
            rootView.unmountReactApplication();
            rootView = null;
        }
    }

    /**
     * Null before onCreate and after onDestroy.
     */
    public ReactRootView getRootView() {
        return rootView;
    }

    public ReactInstanceManager getManager() {
        return manager;
    }

    /**
     * An inner class, so the modules it creates can read the outer helper field.
     */
    public class WizRCTPackage implements ReactPackage {

        @NonNull
        @Override
        public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
            // Each call makes fresh module objects. The script looks them up by the names their
            // getName methods return.
            List<NativeModule> modules = new ArrayList<>();
            modules.add(new WizRCTManager(reactContext));
            modules.add(new WizRCTModule(reactContext));
            return modules;
        }

        @NonNull
        @Override
        public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
            // Adds no native view types.
            return Collections.emptyList();
        }

        /**
         * The module the script calls for editor events. It reaches the hosting screen only
         * through getCurrentActivity and the outer helper.
         */
        public class WizRCTManager extends ReactContextBaseJavaModule {

            private final ReactApplicationContext reactContext;
            /**
             * The bottom sheet and the activity it was built for. Repeated picker calls on the
             * same activity reuse the sheet.
             */
            private BottomSheetDialog dialog;
            private Activity dialogActivity;

            public WizRCTManager(ReactApplicationContext reactContext) {
                super(reactContext);
                this.reactContext = reactContext;
            }

            @NonNull
            @Override
            public String getName() {
                return "WizRCTManager";
            }

            /**
             * Copies the shared helper into a local so the null check and the call see the same
             * object. Returns null after onDestroy.
             */
            private String getKbGuid() {
                Helper current = helper;
                return current == null ? null : current.getKbGuid();
            }

            private String getDocGuid() {
                Helper current = helper;
                return current == null ? null : current.getDocGuid();
            }

            private String getUserId() {
                return WizAccountSettings.getUserId(reactContext);
            }

            /**
             * Opens the database on each call, so it follows whichever helper is set at that
             * moment.
             */
            private WizDatabase getDb() {
                return WizDatabase.getDb(reactContext.getApplicationContext(), getUserId(), getKbGuid());
            }

            /**
             * Uses the error-first convention. On success the first argument is null and the
             * second is the token; on failure only the exception message is passed.
             */
            @ReactMethod
            public void getToken(Callback callback) {
                try {
                    callback.invoke(null, WizASXmlRpcServer.getInstance().getToken());
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.invoke(e.getMessage());
                }
            }

            /**
             * Looks up the new document on the server for the current knowledge base and attaches
             * it to the current activity's intent under "document". A failure is only printed, and
             * the intent stays unchanged.
             */
            @ReactMethod
            public void onCreateDocument(String newDocGuid, String token) {
                Log.e("co-editor", "create doc");
                Activity activity = getCurrentActivity();
                if (activity == null) {
                    return;
                }
                try {
                    WizObject.WizDocument document = WizKSXmlRpcServer.getInstance(getKbGuid()).getDocumentByGuid(newDocGuid);
                    activity.getIntent().putExtra("document", document);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * A false value is ignored. True sets localChanged to 1 on the local copy of the
             * helper's document and saves it; nothing happens if that document is not in the local
             * database.
             */
            @ReactMethod
            public void onModified(boolean modified) {
                Log.e("co-editor", "on modified");
                if (!modified) {
                    return;
                }
                WizObject.WizDocument document = getDb().getDocumentByGuid(getDocGuid());
                if (document == null) {
                    return;
                }
                document.localChanged = 1;
                getDb().saveLocalDocument(document, true);
            }

            /**
             * Finishes the current activity whatever reason is given.
             */
            @ReactMethod
            public void dismissViewController(String reason) {
                Log.e("co-editor", "dismiss view controller");
                reactContext.getCurrentActivity().finish();
            }

            /**
             * Asks before leaving. One button only cancels the dialog; the other finishes the
             * current activity.
             */
            @ReactMethod
            public void hasUnuploadedContent() {
                Log.e("co-editor", "has unUploaded content");
                if (reactContext.getCurrentActivity() == null) {
                    return;
                }
                WizDialogHelper.showTwoOkCancelWizDialog(reactContext.getCurrentActivity()
                        , R.string.co_alert_unsave_message
                        , (dialog, which) -> dialog.cancel()
                        , (dialog, which) -> reactContext.getCurrentActivity().finish());
            }

            /**
             * Its name is passed as a string to PermissionUtil in onOpenImagePicker, so renaming
             * it breaks the photo option. It relies on the dialog field already being built.
             */
            private void openCamera() {
                dialog.dismiss();
                // The value 600 differs from the 601 that openGallery passes, so the two picture
                // requests can be told apart.
                WizTakePhotoActivity.startForPicture(getCurrentActivity(), WizTakePhotoActivity.GetType.Capture, 600);
            }

            private void openGallery() {
                dialog.dismiss();
                WizTakePhotoActivity.startForPicture(getCurrentActivity(), WizTakePhotoActivity.GetType.SinglePick, 601);
            }

            /**
             * Shows a sheet offering gallery, camera and cancel. The sheet is reused while the
             * current activity is the one it was built for; otherwise it is rebuilt for the new
             * activity.
             */
            @ReactMethod
            public void onOpenImagePicker(boolean modified) {
                Activity activity = getCurrentActivity();
                if (activity == null) {
                    return;
                }

                if (dialog != null && dialogActivity == activity) {
                    dialog.show();
                    return;
                }

                dialog = new BottomSheetDialog(activity);
                dialogActivity = activity;
                // 16dp converted to pixels. It is used as each row's top margin and as the sheet's
                // bottom padding.
                int padding = UnitUtil.dip2px(activity, 16F);

                // All three rows share this one LayoutParams object, so a change to it affects
                // every row.
                final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = padding;

                // 取消
                TextView mCancel = new TextView(activity);
                mCancel.setText(R.string.cancel);
                mCancel.setTextSize(18);
                mCancel.setLayoutParams(lp);
                mCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // 拍照
                TextView mTakePhoto = new TextView(activity);
                mTakePhoto.setText(R.string.action_take_photo);
                mTakePhoto.setTextSize(18);
                mTakePhoto.setLayoutParams(lp);
                mTakePhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionUtil.executeWithCheckCamera(WizRCTManager.this.getCurrentActivity(), WizRCTManager.this, WizRCTManager.class, "openCamera", null);
                    }
                });

                // 相册中选择
                TextView mGallery = new TextView(activity);
                mGallery.setText(R.string.account_info_user_choose_photos);
                mGallery.setTextSize(18);
                mGallery.setLayoutParams(lp);
                mGallery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionUtil.executeWithCheckExternal(WizRCTManager.this.getCurrentActivity(), WizRCTManager.this, WizRCTManager.class, "openGallery", null);
                    }
                });

                // Rows are stacked top to bottom as gallery, take photo, cancel, and centered
                // horizontally.
                LinearLayout llDialogRoot = new LinearLayout(activity);
                llDialogRoot.setOrientation(LinearLayout.VERTICAL);
                llDialogRoot.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
                llDialogRoot.setPadding(0, 0, 0, padding);
                llDialogRoot.addView(mGallery);
                llDialogRoot.addView(mTakePhoto);
                llDialogRoot.addView(mCancel);

                // background color
                Resources.Theme theme = activity.getTheme();
                TypedValue typedValue = new TypedValue();
                // Resolves the attribute with reference following on, so typedValue.data holds the
                // final color. The same is done below for the text color.
                theme.resolveAttribute(R.attr.colorEditBg, typedValue, true);
                llDialogRoot.setBackgroundColor(typedValue.data);

                typedValue = new TypedValue();
                theme.resolveAttribute(R.attr.colorWizPrimaryText, typedValue, true);

                // text color
                mGallery.setTextColor(typedValue.data);
                mTakePhoto.setTextColor(typedValue.data);
                mCancel.setTextColor(typedValue.data);

                dialog.setContentView(llDialogRoot);
                dialog.show();
            }

            /**
             * Depth-first search in child order. Returns the first WebView found under root,
             * descending into nested groups, or null when there is none.
             */
            private WebView getWebView(ViewGroup root) {
                int count = root.getChildCount();
                for (int index = 0; index < count; index++) {
                    View v = root.getChildAt(index);
                    if (v instanceof WebView) {
                        return (WebView) v;
                    }
                    if (!(v instanceof ViewGroup)) {
                        continue;
                    }
                    WebView webView = getWebView((ViewGroup) v);
                    if (webView != null) {
                        return webView;
                    }
                }
                return null;
            }

            /**
             * The menu and its activity, cached like the picker sheet so the menu is built once
             * per activity.
             */
            PopupMenu popupMenu;
            private Activity popupActivity;

            @ReactMethod
            public void showMoreOptions(boolean original, int toolbarHeight) {
                Log.e("co-editor", "show more options");
                AppCompatActivity activity = (AppCompatActivity) getCurrentActivity();
                if (activity == null) {
                    return;
                }
                // Rebuilds when no menu exists yet or the current activity has changed. The anchor
                // is the React view whose nativeID is "toolbarRightButton" under the content view.
                if (popupMenu == null || popupActivity != activity) {
                    View view = ReactFindViewUtil.findView(activity.findViewById(android.R.id.content), "toolbarRightButton");
                    popupMenu = new PopupMenu(activity, view);
                    popupActivity = activity;
                    popupMenu.getMenuInflater().inflate(R.menu.co_menu, popupMenu.getMenu());

                    //co tags
                    if (!getDb().isPersonalKb()) {
                        popupMenu.getMenu().removeItem(R.id.menu_co_tag);
                    }

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Each click reads the document afresh. A missing document, or one the
                            // user can't edit, consumes the click with no action; the second case
                            // also shows a toast.
                            WizObject.WizDocument document =
                                    getDb().getDocumentByGuid(getDocGuid());
                            if (document == null) {
                                return true;
                            }

                            if (!getDb().canEditCurrentDocument(document.guid)) {
                                ToastUtil.showShortToast(reactContext.getApplicationContext(), R.string.no_permission_handle_note);
                                return true;
                            }
                            // Dispatches on the item id. Moving opens folder selection for the
                            // current knowledge base, editing tags works on the document's tag
                            // GUIDs, and deleting removes the document.
                            if (item.getItemId() == R.id.menu_co_folder) {
                                // move document
                                SelectFolderActivity.startForResult(activity, getKbGuid(), activity.getString(R.string.modify_document_folder));
                            } else if (item.getItemId() == R.id.menu_co_tag) {
                                ActivityHelper.modifyPersonalDocumentTag(activity, getDb(), document.tagGUIDs);
                            } else if (item.getItemId() == R.id.menu_co_del) {
                                // Once deletion completes, the activity is finished, because the
                                // document it shows is gone.
                                WizLocalMisc.deleteDocuments(activity, WizMisc.asList(document), getDb(), new WizLocalMisc.OnDeleteDocumentCompleteListener() {
                                    @Override
                                    public void onDeleteDocumentComplete() {
                                        activity.finish();
                                    }
                                });
                            }

                            return false;
                        }
                    });
                }
                popupMenu.show();
            }

            /**
             * Stores the abstract only if the document exists locally. It goes into the separate
             * abstract database, keyed by user and document GUID, and the document record itself
             * is left untouched.
             */
            @ReactMethod
            public void onAbstractChanged(String abstractText) {
                Log.e("co-editor", "on abstract changed");

                WizObject.WizDocument document = getDb().getDocumentByGuid(getDocGuid());

                if (document == null) {
                    return;
                }

                WizAbstractDatabase.setCollaborationAbstract(reactContext.getApplicationContext(), getUserId(), getDocGuid(), abstractText);
            }

            /**
             * Saves the new title on the local document with localChanged set to 2, unlike the 1
             * that onModified uses. Does nothing if the document isn't stored locally.
             */
            @ReactMethod
            public void onTitleChanged(String title) {
                Log.e("co-editor", "on title changed");
                WizObject.WizDocument document = getDb().getDocumentByGuid(getDocGuid());

                if (document == null) {
                    return;
                }

                document.title = title;
                document.localChanged = 2;
                getDb().saveLocalDocument(document, true);
            }

            /**
             * With no preview URL, the attachment is fetched and opened by a system app. Otherwise
             * the name and preview URL are passed to WebViewActivity.
             */
            @ReactMethod
            public void handleFilePreview(String preview, String download, String name, double size) {
                Log.e("co-editor", "handle file preview, preview: " + preview + ", download: " + download + ", filename: " + name + ", filesize: " + size);
                if (TextUtils.isEmpty(preview)) {
                    // The work step runs on the async action's worker. When the file from
                    // getCoAttFile already exists it is returned as is, so the loading popup
                    // appears only when a download is needed.
                    WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, File>() {
                        @Override
                        public File work(WizAsyncAction.WizAsyncActionThread<Object, File> proxy, Object data) throws Exception {
                            WizObject.WizDocument document = getDb().getDocumentByGuid(getDocGuid());
                            if (document == null) {
                                throw new IOException("doc not exists");
                            }
                            File file = document.getCoAttFile(reactContext, getUserId(), name, size);

                            if (file.exists()) {
                                return file;
                            }

                            // WizLoading posts to the main looper, so it can be called from this
                            // worker thread.
                            WizLoading.showLoading(getCurrentActivity(), R.string.hint_loading);
                            HttpUtil.download(download, file, null);
                            return file;
                        }

                        @Override
                        public void onEnd(Object data, File result) {
                            // The posted dismissal does nothing when no popup is showing, which is
                            // the case when the file was already on disk.
                            WizLoading.dismissLoading();
                            try {
                                SystemAppUtil.startViewFileActivity(getCurrentActivity(), result);
                            } catch (SystemAppUtil.IntentNotAvailableException e) {
                                ToastUtil.showShortToast(getCurrentActivity(), R.string.att_open_errormessage);
                            }
                        }

                        @Override
                        public void onException(Object data, Exception e) {
                            // A missing document (the IOException above) and a failed download
                            // both end here with one generic toast.
                            WizLoading.dismissLoading();
                            ToastUtil.showShortToast(reactContext, R.string.init_failed_later);
                        }
                    });
                } else {
                    WebViewActivity.start(getCurrentActivity(), name, preview, true);
                }
            }

            /**
             * Only logs the URL and the flag; nothing is opened.
             */
            @ReactMethod
            public void handleUrl(String url, boolean exit) {
                Log.e("co-editor", "handle uri " + url + ", flag: " + exit);
            }

            public void showMessage(String msg, boolean bool) {
                Log.e("co-editor", "show message: " + msg + ", flag: " + bool);
                ToastUtil.showLongToast(reactContext, msg);
            }

        }

        /**
         * Registers the name WizRCTViewControllerModule with no callable methods, so the script
         * finds a module under that name.
         */
        public class WizRCTModule extends ReactContextBaseJavaModule {

            public WizRCTModule(ReactApplicationContext reactContext) {
                super(reactContext);
            }

            @NonNull
            @Override
            public String getName() {
                return "WizRCTViewControllerModule";
            }
        }

    }

}
