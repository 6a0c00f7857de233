/*
 * Collects the static helpers that the note screens call for folder and tag changes, deleting,
 * moving and copying notes, home-screen shortcuts, foreground checks for the password screen, and
 * building parts of the note web pages. Dialog methods such as createTag or deleteLocation inflate
 * an input or confirm dialog and pass the user's answer to a private on... method. That method
 * checks the answer and writes through WizDatabase, running longer deletions through
 * WizAsyncAction or an AsyncTask behind a WizLoading progress display. Moving and copying notes
 * first download the note and its attachments, then clone them under new guids and copy their
 * files. Apart from constants, the only mutable static state is the isFromWidget flag and the
 * mInJect... id strings, which this class declares but never reads.
 */
package cn.lormeza.note.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import cn.lormeza.custom.WizWebView;
import cn.lormeza.note.R;
import cn.lormeza.note.WizApplication;
import cn.lormeza.note.password.PasswordProtectActivity;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.note.ui.WizDialogHelper.OnClickListener;
import cn.lormeza.note.ui.WizLoading;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizAsyncAction.WizAction;
import cn.lormeza.sdk.api.WizAsyncAction.WizAsyncActionThread;
import cn.lormeza.sdk.api.WizAvatarCache;
import cn.lormeza.sdk.api.WizDocumentEditStatus;
import cn.lormeza.sdk.api.WizKSXmlRpcServer;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizObject.BizGroupUser;
import cn.lormeza.sdk.api.WizObject.WizAttachment;
import cn.lormeza.sdk.api.WizObject.WizAvatar;
import cn.lormeza.sdk.api.WizObject.WizDataStatus;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.api.WizObject.WizLocation;
import cn.lormeza.sdk.api.WizObject.WizTag;
import cn.lormeza.sdk.api.WizObject.WizUserInfo;
import cn.lormeza.sdk.api.WizSDK;
import cn.lormeza.sdk.api.WizStorageManager;
import cn.lormeza.sdk.api.WizSync;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.exception.ServerAttachmentNotExistsException;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.CertHelper;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.HTMLUtil;
import cn.lormeza.sdk.util.HttpUtil;
import cn.lormeza.sdk.util.ImageUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.NetworkUtil;
import cn.lormeza.sdk.util.SystemAppUtil;
import cn.lormeza.sdk.util.TimeUtil;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.UnitUtil;
import cn.lormeza.sdk.util.WizMedalUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import android.content.Intent.ShortcutIconResource;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import cn.lormeza.note.DesktopListenerActivity;
import cn.lormeza.note.EditNoteBaseActivity.AddAttachmentType;
import cn.lormeza.note.EditNoteByContentViewActivity;
import cn.lormeza.note.NewNoteActivity;
import cn.lormeza.note.SystemSettingActivity;
import cn.lormeza.sdk.api.WizAsyncAction.WizAsyncThread;
import cn.lormeza.sdk.api.WizLogger;
import cn.lormeza.sdk.api.WizObject.WizKb;
import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.MenuDrawer.Type;
import net.simonvt.menudrawer.Position;
import redstone.xmlrpc.XmlRpcException;
import redstone.xmlrpc.XmlRpcFault;

public class WizLocalMisc {
    /**
     * Request code that openSettingsSecurity passes to startActivityForResult, so the calling
     * fragment can recognise the return from the usage access screen in its result callback.
     */
    public static final int SETTINGS_SECU_CODE = 123;

    /**
     * If SystemAppUtil reports that no activity can handle the URL, a short toast is shown instead
     * of an exception reaching the caller, so callers need no handling of their own.
     */
    public static void openUrlByBrowser(Context activity, String url) {
        try {
            SystemAppUtil.startBrowserActivity(activity, url);
        } catch (SystemAppUtil.IntentNotAvailableException e) {
            ToastUtil.showShortToast(activity, R.string.prompt_no_browser);
        }
    }

    /**
     * Moves a note to another folder inside the same knowledge base. A personal kb files notes by
     * location path and a group kb by tags, so folderName goes into location or tagGUIDs. A group
     * note the user cannot edit is returned unchanged after a toast; the personal kb skips that
     * check.
     */
    public static WizDocument onModifyFolderInSelfKb(Activity activity,
                                                     WizDatabase db, String folderName,
                                                     WizDocument document) {
        if (!db.isPersonalKb()) {
            if (!db.canEditCurrentDocument(document.guid)) {
                ToastUtil.showShortToastInThread(activity, R.string.no_permission_handle_note);
                return document;
            }
        }
        if (db.isPersonalKb()) {
            document.location = folderName;
        } else {
            document.tagGUIDs = folderName;
        }
        // Marks the note as locally changed and saves it; the value 2 used here differs from the 1
        // that moveDocument and copyDocument give to new copies.
        document.localChanged = 2;
        db.saveLocalDocument(document, true);
        return document;
    }

    /**
     * Moves a note into a folder of another kb, or of the personal kb when kbGuid is empty. The
     * destination fields are set on the source object before moveDocument clones it, so the copy
     * lands in the chosen folder. The other folder field is cleared because each kb type uses only
     * one. A refused move returns the original after a toast; otherwise the new copy from
     * moveDocument is returned.
     */
    public static WizDocument onModifyFolderAcrossKb(Activity activity,
                                                     WizDatabase db,
                                                     String kbGuid, String folderName,
                                                     WizDocument document) throws Exception {
        if (!db.canEditCurrentDocument(document.guid)) {
            ToastUtil.showShortToastInThread(activity, R.string.no_permission_handle_note);
            return document;
        }
        // An empty kbGuid stands for the personal kb, which files notes by location, so the tag
        // list is emptied.
        if (TextUtils.isEmpty(kbGuid)) {
            document.location = folderName;
            document.tagGUIDs = "";
        } else {
            //如果文档为加密笔记，不允许移动到群组
            if (document.encrypted) {
                ToastUtil.showShortToastInThread(activity, R.string.can_not_move_encrypt_note);
                return document;
            } else if (db.getKbByGuid(kbGuid).isEncrypt()) {
                //目标群组为加密群组，则不允许移动
                ToastUtil.showShortToastInThread(activity, R.string.can_not_move_note_to_encrypt_group);
                return document;
            }
            document.tagGUIDs = folderName;
            document.location = "";
        }
        // The owner is set to the signed-in user before cloning, so the copy in the target kb
        // belongs to whoever moved it.
        document.owner = WizAccountSettings.getUserId(activity);
        document = moveDocument(activity, db, document, kbGuid);
        return document;
    }

    /**
     * Shows a text-entry dialog for a new tag under parentTag, or at the top level when parentTag
     * is null. The trimmed text goes to onCreateTag, which does every check and the saving. The
     * dialog is dismissed whatever the outcome, so after an invalid name the user has to open it
     * again.
     */
    public static void createTag(final Activity context,
                                 WizDatabase db, final WizTag parentTag) {

        View view = View.inflate(context, R.layout.dialog_enter_text, null);
        EditText editTextName = (EditText) view
                .findViewById(R.id.dialog_name_editText);
        editTextName.setHint(R.string.new_tag_name);

        // The view and database are copied into final locals so the anonymous click listeners can
        // capture them.
        final View v = view;
        final WizDatabase db2 = db;
        WizDialogHelper
                .createAlertDialogBySoftInputWindow(context,
                        R.string.new_tag, view, editTextName,
                        new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EditText editText = (EditText) v
                                        .findViewById(R.id.dialog_name_editText);
                                String name = editText.getText().toString()
                                        .trim();
                                onCreateTag(context, db2, parentTag, name);
                                dialog.dismiss();
                            }
                        }, new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }

                        }).show();
    }

    /**
     * Checks and stores a new tag. An empty name gives a toast that names tags in a personal kb
     * and folders in a group kb, since group folders are created through this same method by
     * createGroupLocation.
     */
    private static void onCreateTag(Context context, WizDatabase db, WizTag parentTag, String name) {
        if (TextUtils.isEmpty(name)) {
            if (db.isPersonalKb()) {
                ToastUtil.showShortToastFormatWithStrResIds(context, R.string.prompt_cannot_empty,
                        R.string.tags_name);
            } else {
                ToastUtil.showShortToastFormatWithStrResIds(context, R.string.prompt_cannot_empty,
                        R.string.folder_name);
            }
            return;
        }
        // Top-level tags use an empty parent guid, and the same value is used by the duplicate
        // check and stored as parentGuid. A name already used under the same parent is refused,
        // e.g. a second tag named abc beside an existing abc; the same name under another parent
        // is allowed.
        String parentTagGUid = parentTag != null ? parentTag.guid : "";
        if (db.tagExistsByName(name, parentTagGUid)) {
            ToastUtil.showShortToast(context, R.string.prompt_already_exist, name);
            return;
        }

        // The new tag gets a fresh guid from WizMisc.genGUID, and its modified date is the current
        // time in the SQL pattern that TimeUtil also parses in getTimeHasPassed.
        WizTag tag = new WizTag();
        tag.guid = WizMisc.genGUID();
        tag.name = name;
        tag.parentGuid = parentTagGUid;
        tag.dateModified = TimeUtil.getCurrentStringWithSqlPattern();
        db.createTag(tag, true);
    }


    /**
     * Opens the same text-entry dialog, filled with the tag's current name and the cursor at its
     * end, and passes the entered text to onUpdateTag on confirm.
     */
    public static void updateTag(final Activity context, WizDatabase db,
                                 final WizTag tag) {

        View view = View.inflate(context, R.layout.dialog_enter_text, null);

        EditText editTextName = (EditText) view
                .findViewById(R.id.dialog_name_editText);
        editTextName.setText(tag.name);
        editTextName.setSelection(tag.name.length());

        final View v = view;
        final WizDatabase db2 = db;
        WizDialogHelper
                .createAlertDialogBySoftInputWindow(context,
                        R.string.motified_tag, view, editTextName,
                        new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String name = ((EditText) v
                                        .findViewById(R.id.dialog_name_editText))
                                        .getText().toString();
                                onUpdateTag(context, db2, tag, name);
                                dialog.dismiss();

                            }
                        }, new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }

                        }).show();
    }

    /**
     * Renames a tag in place after the same empty-name check as onCreateTag. The duplicate check
     * only looks among tags with the same parentGuid. The tag object passed in is changed before
     * modifyTag writes it, so callers holding it see the new name.
     */
    private static void onUpdateTag(Context context, WizDatabase db, WizTag tag, String name) {
        if (TextUtils.isEmpty(name)) {
            if (db.isPersonalKb()) {
                ToastUtil.showShortToastFormatWithStrResIds(context, R.string.prompt_cannot_empty,
                        R.string.tags_name);
            } else {
                ToastUtil.showShortToastFormatWithStrResIds(context, R.string.prompt_cannot_empty,
                        R.string.folder_name);
            }
            return;
        }
        if (db.tagExistsByName(name, tag.parentGuid)) {
            ToastUtil.showShortToast(context, R.string.prompt_already_exist, name);
            return;
        }
        tag.name = name;
        db.modifyTag(tag, true);
    }

    public static void deleteTag(final Activity context, WizDatabase db,
                                 final WizTag tag) {
        // Deletion is refused while a sync runs for this user; this is checked only before the
        // confirm dialog opens.
        if (WizSync.isSyncing(db.getUserId())) {
            ToastUtil.showShortToast(context, R.string.prompt_cancel_delete);
            return;
        }
        final WizDatabase db2 = db;
        WizDialogHelper.showTwoBtnDialog(
                context,
                R.string.app_name,
                context.getString(R.string.prompt_del_tag, tag.name),
                R.string.cancel, null,
                R.string.ok,
                new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDelTag(context, db2, tag);
                    }
                });
    }

    private static void onDelTag(final Activity context,
                                 final WizDatabase db, final WizTag tag) {
        // Deletes the tag and its child tags on a worker thread through WizAsyncAction. onBegin
        // shows a loading message with an empty name, and onStatus updates it with each tag's name
        // as work reports it. onEnd or onException hide the message, the latter also showing the
        // error text in a dialog.
        WizAction action = new WizAction() {
            // The activity and tag are kept in fields of the action so the callbacks, which run
            // after this method has returned, can reach them.
            Activity act = context;
            final WizTag tg = tag;

            @Override
            public Object work(WizAsyncActionThread thread, Object bizObject) {
                db.deleteTagAndChildren(thread, tg.guid);
                return null;
            }

            @Override
            public void onStatus(Object bizObject, String text, int current,
                                 int total, Object tag) {
                // This last parameter hides the outer tag; it is the status object reported during
                // deleteTagAndChildren, and only WizTag values change the message.
                if (tag instanceof WizTag) {
                    WizTag currentTag = (WizTag) tag;
                    WizLoading.showLoading(act, act.getString(R.string.prompt_del_current_tag, currentTag.name));
                }
            }

            @Override
            public void onException(Object bizObject, Exception e) {
                WizLoading.dismissLoading();
                String str = act.getString(R.string.prompt_error_tryagain,
                        e.getMessage());
                WizDialogHelper.showOneOkWizDialog(act, str, null);
            }

            @Override
            public void onEnd(Object bizObject, Object result) {
                WizLoading.dismissLoading();
            }

            @Override
            public void onBegin(Object bizObject) {
                WizLoading.showLoading(act, act.getString(R.string.prompt_del_current_tag, ""));
            }
        };
        WizAsyncAction.startAsyncAction(null, action);
    }

    public static void createGroupLocation(final Activity context,
                                           final WizDatabase db, final WizTag parentLocation) {
        // Creates a folder in a group kb, where folders are tags, so the saving is done by
        // onCreateTag. Only users for whom isSuper is true may do this; others get a no-permission
        // toast before any dialog opens.
        if (!db.isSuper()) {
            ToastUtil.showShortToastFormatWithStrResIds(context, R.string.no_permission,
                    R.string.new_location);
            return;
        }

        View view = View.inflate(context, R.layout.dialog_enter_text, null);
        EditText editTextName = (EditText) view
                .findViewById(R.id.dialog_name_editText);
        editTextName.setHint(R.string.dialog_new_location);
        final View v = view;
        final WizDatabase db2 = db;
        WizDialogHelper
                .createAlertDialogBySoftInputWindow(context,
                        R.string.new_location, view, editTextName,
                        new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String name = ((EditText) v
                                        .findViewById(R.id.dialog_name_editText))
                                        .getText().toString().trim();
                                onCreateTag(context, db2, parentLocation, name);
                                dialog.dismiss();
                                WizMedalUtil.getNewMedal(7, true);

                            }
                        }, new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }

                        }).show();
    }

    public static void updateGroupLocation(final Activity context, WizDatabase db,
                                           final WizTag location) {
        // Renames a group folder through onUpdateTag. Besides the isSuper check, a folder with an
        // empty guid is refused with the prompt_can_not_delete_default_dir message before the
        // dialog opens.
        if (!db.isSuper()) {
            ToastUtil.showShortToastFormatWithStrResIds(context, R.string.no_permission,
                    R.string.motified_folder);
            return;
        }
        if (TextUtils.isEmpty(location.guid)) {
            ToastUtil.showShortToast(context, R.string.prompt_can_not_delete_default_dir);
            return;
        }

        View view = View.inflate(context, R.layout.dialog_enter_text, null);
        EditText editTextName = (EditText) view
                .findViewById(R.id.dialog_name_editText);
        editTextName.setText(location.name);
        editTextName.setSelection(location.name.length());

        final View v = view;
        final WizDatabase db2 = db;
        WizDialogHelper
                .createAlertDialogBySoftInputWindow(context,
                        R.string.motified_folder, view, editTextName,
                        new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String name = ((EditText) v
                                        .findViewById(R.id.dialog_name_editText))
                                        .getText().toString();
                                onUpdateTag(context, db2, location, name);
                                dialog.dismiss();

                            }
                        }, new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }

                        }).show();
    }

    public static void deleteGroupLocation(final Activity context, WizDatabase db,
                                           final WizTag location) {
        // Three checks run in order before the confirm dialog: no sync in progress, isSuper
        // permission, and a non-empty folder guid. Each failure shows its own toast and stops.
        if (WizSync.isSyncing(db.getUserId())) {
            ToastUtil.showShortToast(context, R.string.prompt_cancel_delete);
            return;
        }

        if (!db.isSuper()) {
            ToastUtil.showShortToastFormatWithStrResIds(context, R.string.no_permission,
                    R.string.delete_current_folder);
            return;
        }

        if (TextUtils.isEmpty(location.guid)) {
            ToastUtil.showShortToast(context, R.string.prompt_can_not_delete_default_dir);
            return;
        }

        final WizDatabase db2 = db;
        WizDialogHelper.showTwoBtnDialog(
                context,
                R.string.app_name,
                context.getString(R.string.prompt_delete_folder,
                        location.name),
                R.string.cancel, null,
                R.string.ok,
                new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDeleteGroupLocation(context, db2, location);
                    }

                });
    }

    private static void onDeleteGroupLocation(final Activity context,
                                              final WizDatabase db, final WizTag location) {
        // Runs localDeleteGroupFolderAndDocuments on a worker thread. Unlike onDeleteLocation,
        // onBegin shows nothing here, so the loading display first appears when the first note is
        // reported through onStatus.
        WizAction action = new WizAction() {
            Activity act = context;
            final WizTag loc = location;

            @Override
            public Object work(WizAsyncActionThread thread, Object bizObject) {
                db.localDeleteGroupFolderAndDocuments(thread, loc.guid);

                return null;
            }

            @Override
            public void onStatus(Object bizObject, String text, int current,
                                 int total, Object status) {
                if (status instanceof WizDocument) {
                    WizDocument doc = (WizDocument) status;
                    WizLoading.showLoading(act,
                            act.getString(R.string.status_deleting_document, doc.title));
                }
            }

            @Override
            public void onException(Object bizObject, Exception e) {
                WizLoading.dismissLoading();
                String str = act.getString(R.string.prompt_error_tryagain,
                        e.getMessage());
                WizDialogHelper.showOneOkDialog(act,
                        R.string.app_name, str, null);
            }

            @Override
            public void onEnd(Object bizObject, Object result) {
                WizLoading.dismissLoading();
            }

            @Override
            public void onBegin(Object bizObject) {
            }
        };
        WizAsyncAction.startAsyncAction(null, action);
    }


    /*
     * 目录名中不允许包含的特殊字符
     */
    private static final String CREATE_LOCATION_INVALID_CHARACTERS = ".*[\\\\/\\*\\?:<>\"'|,%].*";

    /**
     * Shows a dialog for a new personal-kb folder under parentLocation. Invalid characters are
     * caught twice: a text watcher warns while typing, and the confirm handler refuses the name. A
     * valid name has tabs and line breaks removed before it goes to onCreateLocation.
     */
    public static void createLocation(final Activity context, WizDatabase db,
                                      final WizLocation parentLocation) {

        View view = View.inflate(context, R.layout.dialog_enter_text, null);
        EditText editTextName = (EditText) view
                .findViewById(R.id.dialog_name_editText);
        editTextName.setHint(R.string.dialog_new_location);
        final View v = view;
        final WizDatabase db2 = db;

        //添加文本框的输入监听器
        editTextName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters just inserted, so a deletion gives 0 and needs
                // no check.
                if (count <= 0) {
                    return;
                }
                String editStr = s.toString();
                // A single typed character is tested on its own so the toast can name it.
                // CREATE_LOCATION_INVALID_CHARACTERS is wrapped in .* on both sides, so matches
                // succeeds if the text holds any of backslash, slash, star, question mark, colon,
                // angle brackets, quotes, bar, comma or percent; e.g. typing ':' gives a toast
                // naming ':'.
                if (count == 1) { //输入一个字符
                    String tip = editStr.substring(start, start + 1);
                    if (tip.matches(CREATE_LOCATION_INVALID_CHARACTERS)) {
                        ToastUtil.showLongToast(context,
                                R.string.prompt_create_location_with_invalid_character,
                                tip);
                    }
                } else {
                    // For a paste or any other insert of several characters the whole text is
                    // tested, and the toast names no character.
                    if (editStr.matches(CREATE_LOCATION_INVALID_CHARACTERS)) {
                        ToastUtil.showLongToast(context,
                                R.string.prompt_create_location_with_invalid_characters);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        WizDialogHelper
                .createAlertDialogBySoftInputWindow(context,
                        R.string.new_location, view, editTextName,
                        new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String name = ((EditText) v
                                        .findViewById(R.id.dialog_name_editText))
                                        .getText().toString().trim();
                                //如果文件夹名包含非法字符则不创建
                                if (name.matches(CREATE_LOCATION_INVALID_CHARACTERS)) {
                                    // The whole trimmed name is tested; e.g. 'a/b' matches, so
                                    // nothing is created and a toast is shown.
                                    WizDialogHelper.setDialogStatus(dialog, true);
                                    ToastUtil.showLongToast(context,
                                            R.string.prompt_create_location_with_invalid_characters);
                                } else {
                                    // 去除名称中的 '\n' '\r' '\t'
                                    name = name.trim().replaceAll("[\\r\\n\\t]+", "");
                                    // The name is passed on only after this cleanup, so 'a'
                                    // followed by a tab and 'b' becomes 'ab'.
                                    onCreateLocation(context, db2, parentLocation, name);
                                    WizDialogHelper.setDialogStatus(dialog, false);
                                    WizMedalUtil.getNewMedal(7, true);
                                }
                            }
                        }, new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                WizDialogHelper.setDialogStatus(dialog, false);
                            }

                        }).show();
    }

    private static void onCreateLocation(Context context, WizDatabase db,
                                         WizLocation parentLocation, String name) {
        // Creates a folder only in a personal kb; in a group kb it returns without a message. The
        // parent path comes from parentLocation, or is empty for a top-level folder, and
        // makeLocation joins it with the name for the existence check, so the same name may exist
        // under other parents.
        if (!db.isPersonalKb()) {
            return;
        }
        String parentLoc = "";
        if (parentLocation != null) {
            parentLoc = parentLocation.getLocation();
        }
        if (TextUtils.isEmpty(name)) {
            ToastUtil.showShortToastFormatWithStrResIds(context, R.string.prompt_cannot_empty,
                    R.string.folder_name);
            return;
        }
        if (db.locationExistsLocal(WizDatabase.makeLocation(parentLoc, name))) {
            ToastUtil.showShortToast(context, R.string.prompt_already_exist, name);
            return;
        }
        db.localCreateLocation(parentLoc, name);

    }

    public static void deleteLocation(final Activity context, WizDatabase db,
                                      WizLocation location) {
        // Refuses while a sync runs, then asks for confirmation showing the folder's full display
        // name.
        if (WizSync.isSyncing(db.getUserId())) {
            ToastUtil.showShortToast(context, R.string.prompt_cancel_delete);
            return;
        }

        final WizDatabase db2 = db;
        final WizLocation tag = location;
        WizDialogHelper.showTwoBtnDialog(
                context,
                R.string.app_name,
                context.getString(R.string.prompt_delete_folder,
                        location.getFullDisplayName()),
                R.string.cancel, null,
                R.string.ok,
                new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDeleteLocation(context, db2, tag);
                    }

                });
    }

    private static void onDeleteLocation(final Activity context,
                                         final WizDatabase db, final WizLocation location) {
        // Deletes the folder at loc.getLocation() with its notes on a worker thread, showing the
        // title of each note that localDeleteFolderAndDocuments reports through onStatus.
        WizAction action = new WizAction() {
            Activity act = context;
            final WizLocation loc = location;

            @Override
            public Object work(WizAsyncActionThread thread, Object bizObject) {
                db.localDeleteFolderAndDocuments(thread, loc.getLocation());

                return null;
            }

            @Override
            public void onStatus(Object bizObject, String text, int current,
                                 int total, Object status) {
                if (status instanceof WizDocument) {
                    WizDocument doc = (WizDocument) status;
                    WizLoading.showLoading(act,
                            act.getString(R.string.status_deleting_document, doc.title));
                }
            }

            @Override
            public void onException(Object bizObject, Exception e) {
                WizLoading.dismissLoading();
                String str = act.getString(R.string.prompt_error_tryagain,
                        e.getMessage());
                WizDialogHelper.showOneOkDialog(act,
                        R.string.app_name, str, null);
            }

            @Override
            public void onEnd(Object bizObject, Object result) {
                WizLoading.dismissLoading();
            }

            @Override
            public void onBegin(Object bizObject) {
                // A blank fills the name slot of the message until the first note is reported.
                WizLoading.showLoading(act,
                        act.getString(R.string.status_deleting_document, " "));
            }
        };
        WizAsyncAction.startAsyncAction(null, action);
    }


    public static void deleteDocuments(final Activity context,
                                       final List<WizDocument> docs, final WizDatabase db,
                                       final OnDeleteDocumentCompleteListener listener) {
        // Asks once for all the notes, then deletes them through onDelDocuments. A null or empty
        // list returns at once with no dialog and no listener call.
        if (WizMisc.isEmptyArray(docs)) {
            return;
        }

        WizDialogHelper.showTwoBtnDialog(
                context,
                R.string.app_name,
                R.string.prompt_del_documents,
                R.string.cancel,
                null,
                R.string.ok,
                new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDelDocuments(context, docs, db, listener);
                    }
                });
    }

    private static void onDelDocuments(final Activity context,
                                       final List<WizDocument> docs, final WizDatabase db,
                                       final OnDeleteDocumentCompleteListener listener) {
        // AsyncTask that deletes each note in turn, publishing its title for the loading text. The
        // result is 1 when all succeed; otherwise it is the code of the last failing note, so at
        // most one failure toast appears. E.g. three notes where the second lacks permission (-1)
        // and the third is encrypted with no cert password (0) end with 0 and the invalid_password
        // toast.
        new AsyncTask<Void, String, Integer>() {

            @Override
            protected void onPreExecute() {
                WizLoading.showLoading(context, context.getString(R.string.status_deleting_document, " "));
            }

            @Override
            protected Integer doInBackground(Void... params) {
                int statusCode = 1;
                // The cert password is fetched once for the kb's biz guid. When it is empty, every
                // encrypted note is skipped without being deleted and records the password failure
                // code.
                String certPassword = CertHelper.getInstance().getCertPassword(db.getBizGuid());
                for (WizDocument doc : docs) {
                    // Null entries are skipped without changing the status.
                    if (doc == null) {
                        continue;
                    }
                    if (TextUtils.isEmpty(certPassword) && doc.isEncrypted(context, db.getUserId())) {
                        statusCode = DELETE_FAILED_PASSWORD;
                        continue;
                    }
                    publishProgress(doc.title);
                    int retval = deleteDocumentCore(context, doc, db);
                    if (retval != 1) {
                        statusCode = retval;
                    }
                }
                return statusCode;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                WizLoading.showLoading(context, context.getString(R.string.status_deleting_document, values[0]));
            }

            @Override
            protected void onPostExecute(Integer result) {
                WizLoading.dismissLoading();
                // The listener runs before any toast and whether or not deletions failed, so
                // callers can refresh their lists in every case.
                if (listener != null) {
                    listener.onDeleteDocumentComplete();
                }
                if (result == -1) {
                    ToastUtil.showShortToast(context, R.string.no_delete_other_notes_permission);
                } else if (result == 0) {
                    ToastUtil.showShortToast(context, R.string.invalid_password);
                }
            }

        }.execute();
    }

    /**
     * Result codes shared by deleteDocumentCore and onDelDocuments; onPostExecute compares against
     * the literals -1 and 0, so these values must stay as they are.
     */
    private static final int DELETE_SUCCESS = 1;
    private static final int DELETE_FAILED_PASSWORD = 0;
    private static final int DELETE_FAILED_PERMISSION = -1;

    private static int deleteDocumentCore(final Activity context,
                                          final WizDocument doc, final WizDatabase db) {

        // Removes the note and its home-screen shortcut only when the database allows editing it;
        // otherwise nothing is touched and the permission failure code is returned.
        boolean permission = db.canEditCurrentDocument(doc.guid);
        if (permission) {
            db.removeDocument(doc.guid, true, true, true, true);
            LauncherUtil.deleteShortcut(context, doc, db.getKbGuid());
        }

        if (!permission) {
            return DELETE_FAILED_PERMISSION;
        }
        return DELETE_SUCCESS;
    }

    /**
     * Called on the main thread from onPostExecute once a deletion batch ends.
     */
    public interface OnDeleteDocumentCompleteListener {
        void onDeleteDocumentComplete();
    }

    public static Bitmap getMutableBitmap(Context context, String filePath) {
        // Loads the image through ImageUtil.zoomBitmap with 1024 by 1024 as the bounds, then makes
        // it mutable so it can be drawn on. A failed decode and running out of memory both give
        // null.
        try {
            Bitmap bmp = ImageUtil.zoomBitmap(context, filePath, 1024, 1024);
            if (bmp == null) {
                return null;
            }
            bmp = ImageUtil.convertToMutable(bmp);
            return bmp;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public static void downloadDocumentAttachments(Context context, WizDatabase database, String docGuid) throws Exception {
        // Downloads only attachments whose status for this user is DOWNLOADDATA; the others are
        // left as they are. The first failure stops the loop and propagates to the caller.
        ArrayList<WizAttachment> attachments = database.getDocumentAttachments(docGuid);
        for (WizAttachment attachment : attachments) {
            WizDataStatus attachStatus = attachment.getAttachmentStatus(context, database.getUserId());
            if (attachStatus == WizDataStatus.DOWNLOADDATA) {
                downloadAttachmentData(context, database, attachment);
            }
        }
    }

    public static void downloadAttachmentData(Context context, WizDatabase database, WizAttachment attachment) throws Exception {
        // An attachment missing on the server is reported by a toast naming it, and the exception
        // is rethrown so callers such as moveDocument stop before copying anything.
        try {
            WizKSXmlRpcServer.getInstance(database.getKbGuid()).downloadAttachmentData(attachment, null);
        } catch (ServerAttachmentNotExistsException e) {
            ToastUtil.showLongToastInThread(context,
                    context.getString(R.string.toast_attachment_not_exist, attachment.name));
            throw e;
        }
    }


    public static String getDocumentTagsFullName(WizDatabase database, WizDocument document) {
        // Returns the full path of the note's first tag. tagGUIDs holds guids joined by '*', e.g.
        // 'g1*g2' uses g1. With no tags it looks up the tag whose guid equals the kb guid; when no
        // tag is found the root path '/' is returned.
        String tagGuids = document.tagGUIDs;
        WizTag tag = null;
        if (TextUtils.isEmpty(tagGuids)) {
            tag = database.getTagByGuid(database.getKbGuid());

        } else {
            ArrayList<String> tagGuidsList = WizMisc.string2ArrayList(tagGuids, '*');
            String firstTagGuid = tagGuidsList.get(0);
            tag = database.getTagByGuid(firstTagGuid);
        }
        if (tag == null) {
            return "/";
        }
        return tag.getFullPath(database);
    }

    public static String getDocumentTagsFullName(WizDatabase database, String tagGuids) {
        // Same lookup as the document overload, taking the tag guid string directly.
        String tagGUIDs = tagGuids;
        WizTag tag = null;
        if (TextUtils.isEmpty(tagGUIDs)) {
            tag = database.getTagByGuid(database.getKbGuid());

        } else {
            ArrayList<String> tagGuidsList = WizMisc.string2ArrayList(tagGUIDs, '*');
            String firstTagGuid = tagGuidsList.get(0);
            tag = database.getTagByGuid(firstTagGuid);
        }
        if (tag == null) {
            return "/";
        }
        return tag.getFullPath(database);
    }


    public static String getDocumentGroupString(WizDatabase database, Context context) {
        // Builds the prefix shown before a note's folder: the localized personal-notes label in a
        // personal kb, the kb name otherwise, each followed by ': '.
        String groupString = "";
        if (database.isPersonalKb()) {
            groupString = context.getString(R.string.personal_notes) + ": ";
        } else {
            WizObject.WizKb wKb = database.getKb();
            groupString = wKb.name + ": ";
        }
        return groupString;
    }

    public static String getTimeHasPassed(Context context, String timeString) {
        // Formats a SQL-pattern time relative to now. A time not before now gives an empty string.
        // Within the same year and month, a day-of-month difference of 1 gives yesterday, and the
        // same day gives hours, minutes or seconds ago by the largest non-zero unit; every other
        // case falls back to yyyy-MM-dd.
        Date dateDocument = TimeUtil.getDateByStringWithSqlPattern(timeString);
        Date currentDate = new Date();
        if (dateDocument.before(currentDate)) {
            String stringDocument = TimeUtil.getStringByDate(dateDocument, "yyyy-MM");
            String stringCurrent = TimeUtil.getStringByDate(currentDate, "yyyy-MM");

            if (TextUtils.equals(stringDocument, stringCurrent)) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(currentDate);
                int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
                calendar.setTime(dateDocument);
                int documentDay = calendar.get(Calendar.DAY_OF_MONTH);

                // The day difference is only compared within the same year and month, so the last
                // day of one month seen on the first of the next shows a date rather than
                // yesterday.
                if (currentDay - documentDay == 1) {
                    return context.getString(R.string.yesterday);
                } else if (currentDay == documentDay) {
                    // E.g. a note at 14:05:00 seen at 16:30:10 the same day: 8710 seconds, so
                    // seconds 10, minutes 25, hours 2, and the hours text with 2 is returned. A
                    // difference under one second leaves all three at 0, and the date is returned
                    // instead.
                    long millis = currentDate.getTime() - dateDocument.getTime();
                    int time = (int) (millis / 1000);
                    int seconds = time % 60;
                    int minutes = (time / 60) % 60;
                    int hours = time / 3600 % 24;

                    if (hours > 0) {
                        return String.format(context.getString(R.string.hours_ago), hours);
                    } else if (minutes > 0) {
                        return String.format(context.getString(R.string.minutes_ago), minutes);
                    } else if (seconds > 0) {
                        return String.format(context.getString(R.string.seconds_ago), seconds);
                    }
                }
            }

            return TimeUtil.getStringByDate(dateDocument, "yyyy-MM-dd");

        } else {
            return "";
        }
    }

    public static int getAttachTypeIconByAttachment(WizAttachment attachment) {
        // Maps the file type that FileUtil derives from the attachment name to an icon; any type
        // without a case here gets the generic attachment icon.
        FileUtil.FileType type = FileUtil.getFileTypeByFileName(attachment.name);
        int fileTypeResId = 0;
        switch (type) {
            case IMAGE:
                fileTypeResId = R.drawable.icon_image;
                break;
            case AUDIO:
                fileTypeResId = R.drawable.icon_audio;
                break;
            case PDF:
                fileTypeResId = R.drawable.icon_pdf;
                break;
            case PPT:
                fileTypeResId = R.drawable.icon_ppt;
                break;
            case VIDEO:
                fileTypeResId = R.drawable.icon_video;
                break;
            case WORD:
                fileTypeResId = R.drawable.icon_word;
                break;
            case EXCEL:
                fileTypeResId = R.drawable.icon_excel;
                break;
            case WEB_PAGE:
                fileTypeResId = R.drawable.icon_web_page;
                break;
            case TXT:
                fileTypeResId = R.drawable.icon_txt;
                break;
            default:
                fileTypeResId = R.drawable.icon_attachment;
                break;
        }
        return fileTypeResId;
    }

    public static String getTitleFromTextContent(String textContent) {
        // Takes the text up to the earliest of these separators as a title, skipping separators at
        // the very start, and caps it at 256 characters. Null or empty text is returned as it is.
        String[] symble = new String[]{",", "，", ";", "；", ".", "。",
                "!", "！", "#", "-", "**", "*", ">", "\n"};
        if (TextUtils.isEmpty(textContent)) {
            return textContent;
        }
        int end = 0;
        int start = 0;
        // For each separator, tmp is its first position at or after start. When it sits exactly at
        // start, start moves past it and the same separator is tried again, so leading ones like
        // ',,' are stripped. end keeps the smallest position found beyond start. E.g. ',abc.def':
        // the comma moves start to 1, then '.' at 4 sets end, giving 'abc'.
        for (int i = 0; i < symble.length; i++) {
            int tmp = textContent.indexOf(symble[i], start);
            if (tmp >= start) {
                if (tmp == start) {
                    ++start;
                    --i;
                }
                if (end <= start || end > tmp) {
                    end = tmp;
                }
            }
        }
        // No separator after start leaves end at or before start, so the rest of the text is used;
        // 'hello' gives 'hello'.
        if (end <= start) {
            end = textContent.length();
        }
        if (start > end) {
            return "";
        }
        // Titles longer than 256 characters are cut, e.g. start 1 with end 400 gives the
        // characters from 1 up to 257.
        if (end - start > 256) {
            end = start + 256;
        }
        return textContent.substring(start, end);
    }

    public static void setWizContextMenuHeaderView(Context context,
                                                   ContextMenu menu, String title) {
        // Replaces the context menu's default header with the app's header layout and puts the
        // title into it.
        View headerView = View.inflate(context, R.layout.wiz_context_menu_header, null);
        menu.setHeaderView(headerView);
        TextView titleTTV = (TextView) headerView.findViewById(R.id.wiz_context_menu_header_title);
        titleTTV.setText(title);
    }

    /**
     * Callbacks for onStopActionCheck: onScreenOff when the screen is off at check time,
     * onSwitch2Back when it is on but the app is not in the foreground. At most one of them is
     * called per check.
     */
    interface OnStopActionCheck {
        void onSwitch2Back();

        void onScreenOff();
    }

    /** Offers an e-mail app a feedback mail with the given text and file attached. */
    public static void sendEmail(Activity activity, String content, File attachment) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.message_email_thanks,
                activity.getString(R.string.message_email_subject)));
        intent.putExtra(Intent.EXTRA_TEXT, content);
        // The file is shared as a file URI through EXTRA_STREAM, and the chooser lets the user
        // pick the mail app.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.message_email_select)));
    }

    /**
     * Wiz application is background
     */
    public static boolean isWizApplicationBackground() {
        return !WizApplication.isAppForeground();
    }

    /**
     * Other application is foreground
     */
    public static boolean isOtherApplicationForeground(Context context, String packageNameOfOtherApplication) {
        // An empty package name is never reported as foreground, which also keeps it from matching
        // the empty string returned when no usage data is available.
        if (TextUtils.isEmpty(packageNameOfOtherApplication)) {
            return false;
        }
        String topTask = getFirstRunningTaskName(context);
        return TextUtils.equals(topTask, packageNameOfOtherApplication);
    }

    public static boolean hasViewUsageOption(Context context) {
        // Checks whether any activity resolves the usage access settings action, so callers know
        // whether openSettingsSecurity has a screen to open.
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static boolean isUsagePermissionGranted(Context context) {
        // Uses the usage-stats query as a probe: a non-empty package name means the query returned
        // data, which is taken as access granted. If no app was used in the last ten seconds it
        // also reports false.
        String topTask = getFirstRunningTaskName(context);
        return !TextUtils.isEmpty(topTask);
    }

    public static String getFirstRunningTaskName(Context context) {
        // Returns the package used most recently within the last ten seconds. Stats go into a
        // TreeMap keyed by last-used time, so lastKey is the latest; entries with equal times
        // overwrite each other and the one added last wins. An empty string is returned when the
        // query gives nothing.
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long endTime = System.currentTimeMillis();
        long beginTime = endTime - 1000 * 10;
        List<UsageStats> stats = manager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginTime, endTime);
        if (stats != null && stats.size() > 0) {
            SortedMap<Long, UsageStats> runningTask = new TreeMap<Long, UsageStats>();
            for (UsageStats usageStats : stats) {
                runningTask.put(usageStats.getLastTimeUsed(), usageStats);
            }
            UsageStats usageStats = runningTask.get(runningTask.lastKey());
            if (usageStats != null) {
                return usageStats.getPackageName();
            }
        }
        return "";
    }

    public static ActivityManager.RunningTaskInfo getFirstRunningTaskInfo(Context context) {
        // Asks for at most one running task and returns it, or null when the list is null or
        // empty.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
        if (runningTaskInfos != null && runningTaskInfos.size() > 0) {
            return runningTaskInfos.get(0);
        } else {
            return null;
        }
    }

    /**
     * 当前顶层 activity 的类名，全名
     */
    public static String getTopActivityName(Context context) {
        // Returns null when no task info is available, so callers must check before using it, as
        // onRestartActionStartPasswordProtect does.
        String result = null;
        ActivityManager.RunningTaskInfo firstTask = getFirstRunningTaskInfo(context);
        if (firstTask != null) {
            result = firstTask.topActivity.getClassName();
        }
        return result;
    }

    /**
     * 是否应该开启密码保护界面
     */
    public static void onRestartActionStartPasswordProtect(Activity activity) {
        // Decides on an activity restart whether to show the password screen. It goes on only if
        // protection is on, not suspended, the app went to the background or the screen turned off
        // since, no password screen is already on top, and the activity does not opt out. Whatever
        // the outcome, the finally block clears the background and suspend flags, so one trip to
        // the background leads to at most one prompt.
        try {
            //是否激活了密码保护
            if (!WizSystemSettings.isPasswordProtection(activity)) {
                return;
            }
            //需要跳过密码保护时不执行密码跳转
            if (WizSystemSettings.isStopPasswordProtection(activity)) {
                return;
            }
            // 应用是否曾切换到后台或熄屏
            if (!WizSystemSettings.isBackgrounderRunning(activity)) {
                return;
            }
            String topActivityName = getTopActivityName(activity);
            // Skips when one of the password screens is already on top, so a second one is not
            // started over it.
            if (topActivityName != null && topActivityName.startsWith("cn.lormeza.note.password.")) {
                return;
            }
            //如果类继承IgnorePasswordProtect则直接跳过密码流程
            if (activity instanceof PasswordProtectActivity.IgnorePasswordProtect) {
                return;
            }
            PasswordProtectActivity.startForResult(activity);
        } finally {
            //继承IgnorePasswordProtect类的Activity不去改变这两个数值的存储
            if (!(activity instanceof PasswordProtectActivity.IgnorePasswordProtect)) {
                WizSystemSettings.setBackgrounderRunningValue(activity, false);
                WizSystemSettings.setStopPasswordProtection(activity, false);
            }
        }
    }


    /**
     * 修改 WizSystemSettings.setBackgrounderRunningValue 值的入口
     */
    public static void onStopActionCheckAppForeground(final Context ctx) {
        // Called when an activity stops. Without password protection nothing is recorded.
        // Otherwise, 500 ms later, a screen that is off or an app that is not in the foreground
        // both set the background flag that onRestartActionStartPasswordProtect reads later.
        if (!WizSystemSettings.isPasswordProtection(ctx)) {
            return;
        }
        onStopActionCheck(ctx, new OnStopActionCheck() {

            @Override
            public void onSwitch2Back() {
                WizSystemSettings.setBackgrounderRunningValue(ctx, true);
            }

            @Override
            public void onScreenOff() {
                WizSystemSettings.setBackgrounderRunningValue(ctx, true);
            }
        }, 500);
    }

    /**
     * 延迟检查屏幕状态和应用是否在后台，并回调对应方法
     */
    private static void onStopActionCheck(final Context ctx, final OnStopActionCheck onStopActionCheck, long delayMills) {
        // The check is posted to the main looper after delayMills, so moving between this app's
        // own activities, which also stops one of them, has time to bring the next one to the
        // foreground and does not count as leaving the app.
        Handler mHandler = new Handler(ctx.getMainLooper());
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                if (!pm.isScreenOn()) {//屏幕没亮
                    onStopActionCheck.onScreenOff();
                } else {
                    if (WizLocalMisc.isWizApplicationBackground()) {//wiz not foreground
                        onStopActionCheck.onSwitch2Back();
                    }
                }
            }
        }, delayMills);
    }

    /**
     * 非经过分享的 intent 进入
     */
    public static boolean notFromShare(Intent intent) {
        // Only ACTION_SEND and ACTION_SEND_MULTIPLE count as shares; any other action, including
        // null, returns true.
        String action = intent.getAction();
        return !TextUtils.equals(Intent.ACTION_SEND, action) && !TextUtils.equals(Intent.ACTION_SEND_MULTIPLE, action);
    }

    public static String getTitleFromShareIntent(Intent intent) {
        // Prefers EXTRA_TITLE and falls back to EXTRA_SUBJECT when the title is missing or empty;
        // the result is null when neither is set.
        String title = intent.getStringExtra(Intent.EXTRA_TITLE);
        if (TextUtils.isEmpty(title)) {
            title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        }
        return title;
    }


    /** Opens a note of the user's personal or group knowledge base by its guids. */
    public static void openDocument(Activity activity, String kbGuid, String docGuid) {
        LaunchEditDocumentHelper.startView(activity, kbGuid, docGuid);
    }

    public static void openDocumentByWizURL(Activity activity, String docUrl) {
        // The whole URL is lowercased before parsing, so the keys guid and kbguid are found
        // whatever their case, and the guid values passed on are lowercase too. Without a guid
        // nothing opens; a missing kbguid is passed as null.
        String lowDocUrl = docUrl.toLowerCase();
        HashMap<String, String> map = WizMisc.keyValueList2Map(lowDocUrl, "?&", '=');
        String guid = map.get("guid");
        String kbGuid = map.get("kbguid");
        if (!TextUtils.isEmpty(guid)) {
            LaunchEditDocumentHelper.startView(activity, kbGuid, guid);
        }
    }

    public static boolean checkDocumentChangedOnServer(WizDocument document, WizDatabase db) {
        // Reports whether the server holds different note data. A note with local changes gives
        // false, so they are not replaced; serverChanged of 1 gives true at once. An unknown kb or
        // the personal kb gives false. Otherwise the server is asked for its note data only when
        // its document version is above the local one. Any exception is logged and gives false.
        if (document.localChanged != 0) {
            return false;
        }
        if (document.serverChanged == 1) {
            return true;
        }
        try {
            WizObject.WizKb kb = db.getKb();
            if (kb == null) {
                return false;
            }
            if (kb.isPersonalKb()) {
                return false;
            }
            String userGuid = db.getUserId();
            long version = db.getVersions().documentVersion;
            // Version numbers are compared first, e.g. local 120 and server 125 lead on to the
            // sync and the md5 check, while 125 and 125 return false without further requests.
            long serverVersion = WizKSXmlRpcServer.getInstance(db.getKbGuid()).getVersions().documentVersion;
            if (serverVersion <= version) {
                return false;
            }
            // The document list is synced before the server copy is read, so the local metadata is
            // refreshed as a side effect of this check.
            WizSync.syncDocument(userGuid, db.getKbGuid());
            WizObject.WizDocument docTmp = WizKSXmlRpcServer.getInstance(db.getKbGuid()).getDocumentByGuid(document.guid);
            // Equal dataMd5 values count as unchanged content even if other fields of the note
            // differ.
            return !TextUtils.equals(docTmp.dataMd5, document.dataMd5);
        } catch (Exception e) {
            Logger.printExceptionToFile(e);
            return false;
        }
    }

    public static void downloadData(WizDocument document, WizDatabase db, WizKSXmlRpcServer.WizDownloadDocumentEvents events) throws Exception {
        WizKSXmlRpcServer rpcServer = WizKSXmlRpcServer.getInstance(db.getKbGuid());
        // Re-reads the note from the database so the decision uses its stored state rather than
        // the caller's copy. Data is downloaded when the server copy differs or the local data is
        // still missing.
        WizDocument documentRefreshed = db.getDocumentByGuid(document.guid);
        WizDataStatus documentStatus = documentRefreshed.getDocumentStatus(WizSDK.getApplicationContext(), db.getUserId());
        if (checkDocumentChangedOnServer(documentRefreshed, db) || documentStatus == WizDataStatus.DOWNLOADDATA) {
            try {
                rpcServer.downloadDocumentData(documentRefreshed, events);
            } catch (WizKSXmlRpcServer.WizDownloadingException e) {
                // 正在下载中，稍后重试
                SystemClock.sleep(1000);
                // If a download of this note is already in progress, the thread sleeps one second
                // and the whole check is repeated; this blocks the calling thread, so callers run
                // it off the main thread.
                downloadData(documentRefreshed, db, events);
            }
        }
    }

    public static String getAppName() {
        return WizSDK.getApplicationContext().getString(R.string.app_name);
    }

    public static void initWizSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        // Sets the six progress colors the refresh spinner cycles through, in the order listed
        // here rather than their numeric order.
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_layout_progress_1,
                R.color.swipe_refresh_layout_progress_5,
                R.color.swipe_refresh_layout_progress_2,
                R.color.swipe_refresh_layout_progress_4,
                R.color.swipe_refresh_layout_progress_3,
                R.color.swipe_refresh_layout_progress_6);
    }

    public static Spanned getDisplayTitleWithAtFormat(String docTitle) {
        // Colours each @mention in a title. The title is HTML-encoded first, so its own markup
        // shows as text and only the inserted font tags are parsed. '@\S+' takes the @ and
        // everything up to the next whitespace, e.g. 'Plan @abc today' becomes 'Plan <font
        // ...>@abc</font> today'.
        Pattern pattern = Pattern.compile("@\\S+");
        Matcher matcher = pattern.matcher(TextUtils.htmlEncode(docTitle));
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String atUser = matcher.group();
            try {
                // quoteReplacement stops a '$' or backslash in the mention from being read as a
                // group reference by appendReplacement.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(
                        "<font color='#448aff'>"
                                + atUser
                                + "</font>"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // appendTail adds the text after the last mention; without it the end of the title would
        // be lost.
        matcher.appendTail(sb);
        return Html.fromHtml(sb.toString());
    }

    /**
     * 把笔记从「我的笔记」移动到组织下或者反过来、将笔记从一个组织移动到另外一个组织
     */
    public static WizDocument moveDocument(Activity context, WizDatabase fromDb, WizDocument document, String toKbGuid) throws Exception {
        //移动编辑中的文档校验
        if (NetworkUtil.isOnline()) {
            // When online, a note someone is currently editing is not moved and the original is
            // returned unchanged; offline this check is skipped.
            if (WizDocumentEditStatus.checkEditingStatus(fromDb.getKbGuid(), document.guid).size() > 0) {
                return document;
            }
        }

        String userId = fromDb.getUserId();
        // The target database is opened for the same user as the source.
        WizDatabase toDb = WizDatabase.getDb(context, userId, toKbGuid);
        // The note data and attachments are downloaded first so the files copied below exist
        // locally; a failure throws before anything is written.
        downloadData(document, fromDb, null);
        downloadDocumentAttachments(context, fromDb, document.guid);
        // The copy gets a new guid and localChanged 1 and is unstuck, so it enters the target kb
        // as a new note; the source file is then copied to the path derived from the new guid.
        WizDocument copyDoc = document.clone();
        copyDoc.guid = WizMisc.genGUID();
        copyDoc.localChanged = 1;
        if (copyDoc.isStickied()) {
            copyDoc.unStick();
        }
        FileUtil.copyFile(document.getZiwFile(context, userId), copyDoc.getZiwFile(context, userId));
        ArrayList<WizAttachment> attachments = fromDb.getDocumentAttachments(document.guid);
        ArrayList<WizAttachment> copyAttList = new ArrayList<>();
        // Each attachment is cloned with a new guid and pointed at the new note. The copies are
        // collected first and saved only after the note exists in toDb.
        for (WizAttachment attachment : attachments) {
            WizAttachment copyAtt = attachment.clone();
            copyAtt.guid = WizMisc.genGUID();
            copyAtt.localChanged = 1;
            copyAtt.docGuid = copyDoc.guid;
            copyAttList.add(copyAtt);
            FileUtil.copyFile(attachment.getZiwFile(context, userId),
                    copyAtt.getZiwFile(context, userId));
        }
        // The note is saved to the target before its attachments, and the source is removed from
        // fromDb only after all copies are written, so an exception while copying leaves the
        // original in place.
        toDb.saveLocalDocument(copyDoc, true);
        for (WizAttachment attachment : copyAttList) {
            toDb.saveAttachment(attachment, true);
        }
        //本地删除源笔记
        fromDb.removeDocument(document.guid, true, true, true, true);

        return copyDoc;
    }

    /**
     * 在当前库中复制一份笔记及其附件，失败时返回 null
     */
    public static WizDocument copyDocument(WizDocument document, Activity context, WizDatabase db) {
        // Duplicates a note within the same kb, following the same steps as moveDocument but
        // keeping the original. Returns null when the note is being edited online, or on any
        // exception, which is logged. Attachments are saved one by one as they are copied, before
        // the note itself.
        try {
            //编辑中的文档不复制
            if (NetworkUtil.isOnline()) {
                if (WizDocumentEditStatus.checkEditingStatus(db.getKbGuid(), document.guid).size() > 0) {
                    return null;
                }
            }

            String userId = db.getUserId();
            downloadData(document, db, null);
            downloadDocumentAttachments(context, db, document.guid);
            WizDocument copyDoc = document.clone();
            copyDoc.guid = WizMisc.genGUID();
            copyDoc.localChanged = 1;
            if (copyDoc.isStickied()) {
                copyDoc.unStick();
            }
            FileUtil.copyFile(document.getZiwFile(context, userId), copyDoc.getZiwFile(context, userId));
            ArrayList<WizAttachment> attachments = db.getDocumentAttachments(document.guid);
            for (WizAttachment attachment : attachments) {
                WizAttachment copyAtt = attachment.clone();
                copyAtt.docGuid = copyDoc.guid;
                copyAtt.guid = WizMisc.genGUID();
                FileUtil.copyFile(attachment.getZiwFile(context, userId),
                        copyAtt.getZiwFile(context, userId));
                copyAtt.localChanged = 1;
                db.saveAttachment(copyAtt, true);
            }
            // The duplicate marker goes before a trailing .md so the title still ends in .md, e.g.
            // 'a.md' becomes 'a', then the marker, then '.md'. Other titles get the marker
            // appended.
            if (!TextUtils.isEmpty(copyDoc.title) && copyDoc.title.endsWith(".md")) {
                copyDoc.title = copyDoc.title.replace(".md", "") + context.getString(R.string.duplicate) + ".md";
            } else {
                copyDoc.title = copyDoc.title + context.getString(R.string.duplicate);
            }
            db.saveLocalDocument(copyDoc, true);
            return copyDoc;
        } catch (Exception e) {
            Logger.printExceptionToFile(e);
            return null;
        }
    }

    /**
     * 按笔记类型和权限判断笔记是否不可编辑，不可编辑时给出提示
     */
    public static boolean showTipIfUneditable(Activity activity, WizDocument doc, WizDatabase db, int tmpId) {
        // Returns true, after a toast, when the note may not be used for the action named by
        // tmpId, which is also the toast's format string. Edit types with a resource name the note
        // type in the toast. A note that passes the type check still needs edit permission in the
        // database.
        String userId = WizAccountSettings.getUserId(activity);
        int resId;
        switch (doc.getDocumentEditType(activity, userId)) {
            // For encrypted notes the copy prompt names the encrypted type, and the edit prompt
            // returns false at once in an encrypted kb. Any other encrypted case falls through to
            // default with no type message.
            case UNEDITABLE_ENCRYPTED_DOCUMENT:
                if (tmpId == R.string.prompt_can_not_copy_note) {
                    resId = R.string.note_type_encrypt;
                    break;
                } else if (tmpId == R.string.prompt_can_not_edit_note) {
                    if (db.getKb().isEncrypt()) {
                        return false;
                    }
                }
            // Reached both as the default and by fall-through from the encrypted case, leaving
            // resId at -1 so only the permission check below applies.
            default:
                resId = -1;
                break;
            case UNEDITABLE_GRID_DIARY:
                resId = R.string.note_type_grid_diary;
                break;
            case UNEDITABLE_TO_DO_LIST_PC_ONLY:
                resId = R.string.note_type_todolist;
                break;
            case UNEDITABLE_OFFICE:
                resId = R.string.note_type_office;
                break;
        }
        if (-1 != resId) {
            ToastUtil.showShortToastFormatWithStrResIds(activity, tmpId, resId);
            return true;
        }
        if (!db.canEditCurrentDocument(doc.guid)) {
            int format = R.string.no_permission;
            ToastUtil.showShortToastFormatWithStrResIds(activity, format, R.string.edit_note);
            return true;
        }
        return false;
    }

    /**
     * 将笔记中的远程图片保存至本地
     */
    public static String saveRemoteImgToLocal(WizDocument doc, Context context, String body) {
        // Copies every image in body into the note's index folder and rewrites the src values to
        // local names. Returns null when the body has no images, so callers keep their own body in
        // that case.
        List<String> urlList = HTMLUtil.getHtmlBodyImgUrlSrc(body);
        if (WizMisc.isEmptyArray(urlList)) {
            return null;
        }
        Map<String, String> mReplacements = new HashMap<String, String>();
        for (String url : urlList) {
            String imgSuffix = MimeTypeMap.getFileExtensionFromUrl(url);
            long time = System.currentTimeMillis();
            // Each name is the current millis, an underscore, a fresh guid and the URL's
            // extension, or jpg without one, e.g. '<millis>_<guid>.png', so repeated images do not
            // collide.
            String imageName = time + "_" + WizMisc.genGUID() + "." + (TextUtils.isEmpty(imgSuffix) ? "jpg" : imgSuffix);
            String filePath = doc.getEditNoteIndexFilePath(context);
            File outputFile = new File(filePath, imageName);
            // http and https URLs are downloaded. When a download fails the URL maps to itself, so
            // that image keeps its remote address and the loop moves on.
            if (url.startsWith("http")) {
                try {
                    HttpUtil.download(url, outputFile, null);
                } catch (Exception e) {
                    Logger.printExceptionToFile(e);
                    ToastUtil.showShortToastInThread(context, R.string.failed_to_save_remote_image);
                    mReplacements.put(url, url);
                    continue;
                }
            } else if (url.startsWith("file:///")) {
                File imgOld = new File(url.replaceFirst("file://", ""));
                if (!imgOld.exists()) {
                    File cacheDir = WizStorageManager.getNoMediaImageCacheDir(context);
                    String imgName = FileUtil.extractFileName(url);
                    imgOld = new File(cacheDir, imgName);
                }
                try {
                    FileUtils.copyFile(imgOld, outputFile);
                } catch (IOException e) {
                    Logger.printExceptionToFile(e);
                    ToastUtil.showShortToastInThread(context, R.string.failed_to_save_remote_image);
                    mReplacements.put(url, url);
                    continue;
                }
            }
            // A file whose URL had no extension and that FileUtil does not recognise as an image
            // maps to an empty src; any other maps to the relative index_files path.
            if (TextUtils.isEmpty(imgSuffix) && !FileUtil.isImgFile(outputFile.getAbsolutePath())) {
                mReplacements.put(url, "");
            } else {
                mReplacements.put(url, "index_files/" + imageName);
            }
        }
        //遍历mReplacements,完成远程图片转本地图片
        for (String originUrl : urlList) {
            // Each URL is replaced everywhere in the body; a URL with no mapping is replaced by an
            // empty string.
            String newUrl = mReplacements.get(originUrl);
            newUrl = newUrl != null ? newUrl : "";
            body = body.replace(originUrl, newUrl);
        }
        return body;
    }

    public static void saveTextAsDocument(Context context, String text, String anotherTitle, String toKbGuid, WizDatabase toDb) throws Exception {
        // Saves plain text as a new note in toDb. The title is anotherTitle, or when that is empty
        // it is derived by getTitleFromTextContent. Line breaks become <br/> in both the body div
        // and the full HTML page, which also gets the app's custom CSS. The note goes into the
        // default directory from system settings.
        String title = TextUtils.isEmpty(anotherTitle) ? WizLocalMisc.getTitleFromTextContent(text) : anotherTitle;
        String body = "<div>" + text.replaceAll("\n", "<br/>") + "</div>";
        String html = HTMLUtil.text2Html(text.replaceAll("\n", "<br/>"));
        html = HTMLUtil.addWizCustomCss2HtmlHead(html);

        String category = WizSystemSettings.getDefaultDirectory(context);
        String url = "";
        String type = "document";
        String htmlUrl = "";
        String dateString = TimeUtil.getCurrentStringWithSqlPattern();
        int date_mode = 1;

        toDb.saveDocument(toKbGuid, category, url, type, htmlUrl,
                dateString, date_mode, title, body, html, true, new String[0], false);
    }

    public static void openSettingsAppDetail(Activity activity) {
        // Opens the system screen for this app's details, identified by a package URI.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    public static void openSettingsSecurity(Fragment fragment) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        fragment.startActivityForResult(intent, SETTINGS_SECU_CODE);
    }

    public static String[] IdsToStrs(int[] ids, Context context) {
        // Resolves each string resource id in order; the result has the same length as ids.
        String[] strs = new String[ids.length];
        for (int i = 0; i < strs.length; i++) {
            strs[i] = context.getString(ids[i]);
        }
        return strs;
    }

    public static String getUserInfoJson(Context context, WizDatabase database) {
        // Builds a single-quoted object literal, not strict JSON, for the signed-in user, read
        // from the database opened with a null kb guid. The name goes through encodeUserName.
        WizDatabase myDb = WizDatabase.getDb(context, database.getUserId(), null);
        WizUserInfo userInfo = myDb.getUserInfo();
        String json = "{user_guid:'" + userInfo.userGuid + "',user_name:'" + encodeUserName(userInfo.displayName) + "'}";
        return json;
    }

    public static String getGroupUsersJson(Context context, WizDatabase database) {
        // Builds an array literal of users for the note page: every member of a group kb, or just
        // the signed-in user in a personal kb or a group with no members. E.g. one member with
        // alias 'abc' gives [{user_guid:'g',user_name:'YWJj',img_url:'<cache>/<userId>.png'}].
        StringBuilder jsonBuilder = new StringBuilder();
        WizDatabase myDb = WizDatabase.getDb(context, database.getUserId(), null);
        WizUserInfo userInfo = myDb.getUserInfo();

        jsonBuilder.append("[");

        if (!database.isPersonalKb()) {
            HashMap<String, BizGroupUser> users = database.getBizGroupUsersByKbGuid(database.getKbGuid());
            if (!users.isEmpty()) {
                for (String userId : users.keySet()) {
                    BizGroupUser user = users.get(userId);
                    if (user == null) continue;
                    jsonBuilder.append("{");
                    jsonBuilder.append("user_guid:");
                    jsonBuilder.append("'");
                    jsonBuilder.append(user.userGuid);
                    jsonBuilder.append("'");
                    jsonBuilder.append(",user_name:");
                    jsonBuilder.append("'");
                    jsonBuilder.append(encodeUserName(user.alias));
                    jsonBuilder.append("'");
                    jsonBuilder.append(",img_url:");
                    jsonBuilder.append("'");
                    jsonBuilder.append(getUserAvatarPath(context, user.userId));
                    jsonBuilder.append("'");
                    jsonBuilder.append("}");
                    jsonBuilder.append(",");
                }
                // Each entry was followed by a comma; the last one is removed here so the array
                // ends with ']' directly after the last entry.
                jsonBuilder.deleteCharAt(jsonBuilder.length() - 1);
            } else {
                jsonBuilder.append("{");
                jsonBuilder.append("user_guid:");
                jsonBuilder.append("'");
                jsonBuilder.append(userInfo.userGuid);
                jsonBuilder.append("'");
                jsonBuilder.append(",user_name:");
                jsonBuilder.append("'");
                jsonBuilder.append(encodeUserName(userInfo.displayName));
                jsonBuilder.append("'");
                jsonBuilder.append(",img_url:");
                jsonBuilder.append("'");
                jsonBuilder.append(getUserAvatarPath(context, database.getUserId()));
                jsonBuilder.append("'");
                jsonBuilder.append("}");
            }
        } else {
            jsonBuilder.append("{");
            jsonBuilder.append("user_guid:");
            jsonBuilder.append("'");
            jsonBuilder.append(userInfo.userGuid);
            jsonBuilder.append("'");
            jsonBuilder.append(",user_name:");
            jsonBuilder.append("'");
            jsonBuilder.append(encodeUserName(userInfo.displayName));
            jsonBuilder.append("'");
            jsonBuilder.append(",img_url:");
            jsonBuilder.append("'");
            jsonBuilder.append(getUserAvatarPath(context, database.getUserId()));
            jsonBuilder.append("'");
            jsonBuilder.append("}");
        }
        jsonBuilder.append("]");
        return jsonBuilder.toString();
    }

    private static String encodeUserName(String displayName) {
        // Strips single quotes, backslashes and double quotes, then Base64-encodes without line
        // wrapping, so the value cannot end the quoted literal early; e.g. 'abc' becomes 'YWJj'.
        // getBytes uses the platform default charset.
        return Base64.encodeToString(displayName.replaceAll("'", "").replaceAll("\\\\", "").replaceAll("\"", "").getBytes(), Base64.NO_WRAP);
    }

    public static String getUserAvatarPath(Context context, String userId) {
        // Only builds the path <cache>/<userId>.png; the file may not exist.
        // getUserAvatarPathEnsureExist writes it when needed.
        File cacheDir = WizStorageManager.getNoMediaImageCacheDir(context);
        File avatarFile = new File(cacheDir, userId + ".png");
        return avatarFile.getAbsolutePath();
    }

    public static String copyAttachmentShortcut(Activity context, WizDocument document, WizAttachment attachment, android.view.ViewGroup webView) throws Exception {
        // Renders a small card image for an attachment into the note's index folder and returns
        // its relative path for the note HTML. The card shows a type icon from assets, the
        // attachment name, and the current time with the size.
        String strongerPath = attachment.getAttachmentFileName(context);
        File file = new File(strongerPath);
        String res = null;
        //根据文件类型获取对应的背景图片资源名
        try {
            // An error while detecting the type is logged and leaves res empty, so the unknown
            // icon is used, as for any type not listed here.
            FileUtil.FileType type = FileUtil.getFileTypeByFile(file);
            if (type == FileUtil.FileType.AUDIO) {
                res = "audio.png";
            } else if (type == FileUtil.FileType.IMAGE) {
                res = "image.png";
            } else if (type == FileUtil.FileType.VIDEO) {
                res = "video.png";
            } else if (type == FileUtil.FileType.WORD) {
                res = "word.png";
            } else if (type == FileUtil.FileType.PPT) {
                res = "ppt.png";
            } else if (type == FileUtil.FileType.EXCEL) {
                res = "excel.png";
            } else if (type == FileUtil.FileType.TXT) {
                res = "txt.png";
            } else if (type == FileUtil.FileType.PDF) {
                res = "pdf.png";
            }
        } catch (Exception e) {
            Logger.printExceptionToFile(e);
        }
        if (TextUtils.isEmpty(res)) {
            res = "unknow.png";
        }

        //将附件信息填入到界面中用来生成缩略图
        LayoutInflater mLayoutInflater = LayoutInflater.from(context);
        // The web view is given only as the parent for layout parameters; attachToRoot is false,
        // so nothing is added to it.
        View containerView = mLayoutInflater.inflate(
                R.layout.view_edit_attachment_image_layout, webView, false);
        // The icon must exist under img/ in assets; a missing one throws from open and the method
        // fails before any file is written.
        InputStream in = context.getAssets().open("img/" + res);
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        ((ImageView) containerView.findViewById(R.id.attach_icon)).setImageBitmap(bitmap);//提供附件背景资源
        ((TextView) containerView.findViewById(R.id.attach_name)).setText(attachment.name);//附件名称字符串
        //当前时间 + 附件大小
        String markstr = TimeUtil.getCurrentStringWithSqlPattern() + "  "
                + attachment.getSizeOfKb();
        ((TextView) containerView.findViewById(R.id.attach_info)).setText(markstr);//更新附件大小和时间字符串
        in.close();

        //根据附件的样式创建出图片缩略图
        containerView.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The view is never attached to a window, so it is measured without limits and laid out at
        // its natural size by hand before its drawing cache can be read.
        containerView.layout(0, 0, containerView.getMeasuredWidth(),
                containerView.getMeasuredHeight());
        containerView.buildDrawingCache();
        Bitmap bm = containerView.getDrawingCache();

        // The file name joins the attachment guid and the icon name, e.g. '<guid>_pdf.png'. The
        // index folder path is joined by plain concatenation, so it must end with a separator.
        String name = attachment.guid + "_" + res;
        ImageUtil.saveBitmap(bm, document.getEditNoteIndexFilePath(context)
                + name);
        containerView.destroyDrawingCache();

        return "index_files/" + name;
    }

    public static String getUserAvatarPathEnsureExist(Context context, String userId) {
        String path = getUserAvatarPath(context, userId);
        // If no file exists yet, writes the user's avatar from the database, or the bundled
        // default avatar when none is stored, and then returns the path. An existing file is
        // returned as it is.
        if (FileUtil.fileExists(path)) {
            return path;
        } else {
            Bitmap defaultBitmap = null;
            defaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_user_avatar_light);
            WizAvatar avatar = WizAvatarCache.forceGetCurrentUserAvatarFromDb(context, userId);
            ImageUtil.saveBitmap(avatar != null && avatar.bitmap != null ? avatar.bitmap : defaultBitmap, path);
        }
        return path;
    }

    /**
     * Icon of the toolbar's done (save) action.
     */
    public static int getDoneResourceId(Activity activity) {
        return R.drawable.icon_action_done;
    }

    /**
     * True until the template page has been opened once.
     */
    public static boolean shouldShowTemplateIndicator() {
        return !WizSystemSettings.isTemplatePageViewed();
    }

    public static boolean canStartAmend(Activity activity, WizDocument document) {
        // Only the type check decides whether amending may start; it shows its own dialog when
        // refusing.
        return checkDocumentType(activity, document);
    }

    private static boolean checkDocumentType(Activity activity, WizDocument document) {
        // Refuses PDFs, office files and Markdown notes, each with its own dialog. All three
        // checks sit inside the non-empty fileType test, so a note with no fileType passes even if
        // its title ends in .md.
        String fileType = document.fileType;
        if (!TextUtils.isEmpty(fileType)) {
            if (fileType.endsWith(".pdf")) {
                WizDialogHelper.showOneOkWizDialog(activity, R.string.dialog_amend_pdf, null);
                return false;
            } else if (isOffice(fileType)) {
                WizDialogHelper.showOneOkWizDialog(activity, R.string.dialog_amend_office, null);
                return false;
            } else if (document.title.endsWith(".md")) { // Markdown
                WizDialogHelper.showOneOkWizDialog(activity, R.string.dialog_amend_markdown, null);
                return false;
            }
        }
        return true;
    }

    public static boolean isOffice(String fileType) {
        // Matches by suffix, e.g. 'report.docx' counts as office while 'report.odt' does not.
        return fileType.endsWith(".doc")
                || fileType.endsWith(".docx")
                || fileType.endsWith(".ppt")
                || fileType.endsWith(".pptx")
                || fileType.endsWith(".xls")
                || fileType.endsWith(".xlsx");
    }

    /**
     * 获取图标
     */
    private static Bitmap getIconBitmap(Context applicationContext, int resId) {
        // Returns a mutable ARGB_8888 bitmap that can be drawn on. A bitmap drawable's bitmap is
        // copied rather than used directly, so drawing a badge does not alter the resource image.
        // Vector drawables are drawn at their intrinsic size, and any other drawable type gives
        // null.
        Drawable drawable = applicationContext.getDrawable(resId);
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmap = bitmapDrawable.getBitmap();
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        } else if (drawable instanceof VectorDrawable || drawable instanceof VectorDrawableCompat) {
            // 矢量图需要先绘制到 Bitmap 上
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } else {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * 获取右下角带数字角标的图标
     */
    public static Drawable getIconNumberDrawable(Context applicationContext, int resId, int number) {
        // A number of 0 or less returns the plain icon, as does an icon that cannot be turned into
        // a bitmap.
        if (number <= 0) {
            return applicationContext.getDrawable(resId);
        } else {
            Bitmap bitmap = getIconBitmap(applicationContext, resId);
            if (bitmap == null) {
                return applicationContext.getDrawable(resId);
            }
            Canvas canvas = new Canvas(bitmap);
            // The badge centre lies three quarters across and down the icon, e.g. (36, 36) for a
            // 48 by 48 bitmap, under a red circle with a 6 dp radius.
            float radius = ((float) bitmap.getWidth()) / 2;
            float radiusheight = ((float) bitmap.getHeight()) / 2;
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            float circlx = radius + radius / 2;
            float circly = radiusheight + radiusheight / 2;
            canvas.drawCircle(circlx,
                    circly,
                    UnitUtil.dip2px(applicationContext, 6), paint);

            // 绘制文字
            float textSize = UnitUtil.sp2px(applicationContext, 8);
            paint.setTextSize(textSize);
            paint.setColor(Color.WHITE);
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            paint.setAntiAlias(true);// 设置画笔的锯齿效果
            Typeface font = Typeface.defaultFromStyle(Typeface.BOLD);
            paint.setTypeface(font);
            paint.setTextAlign(Paint.Align.CENTER);
            String numberStr = String.valueOf(number);
            // Counts above 9 show the letter 'n', keeping one character inside the circle.
            if (number > 9) {
                numberStr = "n";
            }
            // Text is centred horizontally on the circle, and the baseline is moved down by a
            // quarter of the text size so the digit sits roughly in the middle vertically.
            canvas.drawText(numberStr,
                    circlx,
                    circly + (textSize / 4),
                    paint); //注意这里有四分之一个字大小，切记
            return new BitmapDrawable(applicationContext.getResources(), bitmap);
        }
    }

    // ---- Members the older editors call (EditDocumentBase and the editors on it), moved from sdk/WizLocalMisc or written from their callers.
    public static final String INJECT_EDIT_JS_ID = "wiz_inject_edit_js";
    /**
     * Same value as the database's constant, so scripts injected under either name share one
     * element id.
     */
    public static final String INJECT_VIEW_JS_ID = WizDatabase.INJECT_VIEW_JS_ID;
    /** Set when an editor was opened from a widget: on closing it returns to the home screen. */
    public static boolean isFromWidget = false;

    public static void changeMenuItemTextStyle(Activity activity, android.view.Menu menu, int itemId, int textId) {
        // Sets the item's title to the given string, bold across its whole length; a missing item
        // is ignored.
        android.view.MenuItem item = menu.findItem(itemId);
        if (item == null) {
            return;
        }
        android.text.SpannableString text = new android.text.SpannableString(activity.getString(textId));
        text.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setTitle(text);
    }

    public static void onModifyFolderBySelectAllLocation(Activity activity, WizDatabase db, String kbGuid, String folder, List<WizDocument> documents) {
        // Moves each note in turn with onModifyFolderAcrossKb. A failing note is logged and the
        // loop continues with the next. Only location and tagGUIDs of the result are copied back
        // into the list entry; the entry keeps its own guid and other fields.
        for (WizDocument document : documents) {
            try {
                WizDocument moved = onModifyFolderAcrossKb(activity, db, kbGuid, folder, document);
                document.location = moved.location;
                document.tagGUIDs = moved.tagGUIDs;
            } catch (Exception e) {
                Logger.printExceptionToFile(e);
            }
        }
    }

    public static void onModifyFolderBySelectFolder(Activity activity, WizDatabase db, String folder, List<WizDocument> documents) {
        // Applies onModifyFolderInSelfKb to each note; the list entries are updated in place
        // because that method changes the object it receives.
        for (WizDocument document : documents) {
            onModifyFolderInSelfKb(activity, db, folder, document);
        }
    }

    public static int getAttachmentNumDrawableResIdForActionbar(int num, Context context) {
        int[] ids = {R.drawable.icon_action_view_attachments_gray, R.drawable.icon_action_view_attachments_1_gray,
                R.drawable.icon_action_view_attachments_2_gray, R.drawable.icon_action_view_attachments_3_gray,
                R.drawable.icon_action_view_attachments_4_gray, R.drawable.icon_action_view_attachments_5_gray,
                R.drawable.icon_action_view_attachments_6_gray, R.drawable.icon_action_view_attachments_7_gray,
                R.drawable.icon_action_view_attachments_8_gray, R.drawable.icon_action_view_attachments_9_gray};
        // Counts 0 to 9 index the numbered icons; negative counts and counts of 10 or more give
        // the 'n' icon.
        return num >= 0 && num < ids.length ? ids[num] : R.drawable.icon_action_view_attachments_n_gray;
    }

    // ---- The older note screen's members (ViewNoteActivity's details fragments, ViewNoteBase)

    public static void injectAssetsScripts(android.webkit.WebView webView, String[] assetsScripts, String jsId) {
        ArrayList<String> arrFileName = new ArrayList<String>();
        for (String fileName : assetsScripts) {
            arrFileName.add("file:///android_asset/" + fileName);
        }
        injectScripts(webView, arrFileName.toArray(new String[0]), jsId);
    }

    public static void injectScripts(android.webkit.WebView webView, String[] scripts, String jsId) {
        // jsId is given to every element created by this call. %1 is replaced with each URL.
        String scriptLine = "{ var e = document.createElement('script'); e.id='" + jsId
                + "'; e.type='text/javascript'; e.charset='utf-8'; e.src='%1'; document.body.appendChild(e); }";
        // All scripts go into one javascript: URL, one block per script, so a single loadUrl
        // appends them to the body in the given order.
        StringBuilder scriptText = new StringBuilder("javascript: ");
        for (String x : scripts) {
            scriptText.append(scriptLine.replace("%1", x));
        }
        webView.loadUrl(scriptText.toString());
    }

    public static String getEditingConfilctPrompt(Activity activity, java.util.Set<String> editingUsers) {
        // Builds the message about users editing the note: one name, two names, or the first two
        // names for three or more. The set must not be empty, since next would throw. Which two
        // names appear follows the set's iteration order.
        java.util.Iterator<String> it = editingUsers.iterator();
        if (editingUsers.size() == 1) {
            return activity.getString(R.string.prompt_editing_conflict_1, it.next());
        }
        if (editingUsers.size() == 2) {
            return activity.getString(R.string.prompt_editing_conflict_2, it.next(), it.next());
        }
        return activity.getString(R.string.prompt_editing_conflict_more, it.next(), it.next());
    }

    public static String getEditingConfilctWaitPrompt(Activity activity, java.util.Set<String> editingUsers) {
        // Wraps the conflict message from getEditingConfilctPrompt in the wait prompt.
        return activity.getString(R.string.prompt_editing_conflict_wait, getEditingConfilctPrompt(activity, editingUsers));
    }

    public static void deleteDocument(Activity activity, WizDocument doc, WizDatabase db, OnDeleteDocumentCompleteListener listener) {
        // Uses the same confirm dialog and status handling as deleteDocuments, with a list of one
        // note.
        ArrayList<WizDocument> docs = new ArrayList<WizDocument>();
        docs.add(doc);
        deleteDocuments(activity, docs, db, listener);
    }

    public static void changeDocumentOwner2CurrentUser(Activity activity, WizDocument document) {
        document.owner = WizAccountSettings.getUserId(activity);
    }

    public static void forceAutoSyncAll(Activity activity) {
        WizSync.syncManually(WizAccountSettings.getUserId(activity));
    }

    public static void loginAccountAgain(Activity activity) {
        LoginHelper.logout();
    }

    public static boolean checkDocumentChangedOnServer(Context ctx, WizDocument document, WizDatabase db, boolean force) {
        // Forced (a note opened from a home-screen shortcut): the server's copy is asked whatever
        // the kb's versions say.
        if (!force || document.localChanged != 0) {
            return checkDocumentChangedOnServer(document, db);
        }
        try {
            // A null server result counts as unchanged; exceptions are logged and also count as
            // unchanged.
            WizDocument server = WizKSXmlRpcServer.getInstance(db.getKbGuid()).getDocumentByGuid(document.guid);
            return server != null && !TextUtils.equals(server.dataMd5, document.dataMd5);
        } catch (Exception e) {
            Logger.printExceptionToFile(e);
            return false;
        }
    }

    public static int getResourceIdByAttr(Activity activity, int attr, int defResId) {
        // Resolves a theme attribute to the resource it references; when the attribute is missing
        // or holds a plain value with no resource id, defResId is returned.
        android.util.TypedValue value = new android.util.TypedValue();
        if (activity.getTheme().resolveAttribute(attr, value, true) && value.resourceId != 0) {
            return value.resourceId;
        }
        return defResId;
    }

    public static int getCommentNumDrawableResIdForBottombar(int count) {
        // A positive count selects the comments-type icon; the count itself is not shown.
        return count > 0 ? R.drawable.tablet_message_type_comments : R.drawable.ic_comment;
    }

    public static int getCommentNumDrawableResIdForActionbar(int count, Activity activity) {
        // Delegates to the bottom-bar version, so both bars use the same icons.
        return getCommentNumDrawableResIdForBottombar(count);
    }

    public static int getFavorCountIconRest(int count, Activity activity) {
        // A positive count selects the favored icon, any other count the plain one.
        return count > 0 ? R.drawable.icon_action_view_note_favor_yes : R.drawable.icon_action_view_note_favor_no;
    }

    // ---- older editors: elements put into the page, to-do icons in the note's index_files

    public static String mInJectEditJSId = "editnote.js";

    public static void injectDiv(android.webkit.WebView webView, String divId, String content) {
        // Appends a div with the given id and inner HTML to the page body. content is placed
        // inside a single-quoted script string, so callers must escape single quotes, backslashes
        // and line breaks in it.
        webView.loadUrl("javascript: { var e = document.createElement('div'); e.id='" + divId + "'; e.innerHTML ='"
                + content + "'; document.body.appendChild(e); }");
    }

    public static String copyCheckedIconFromAssetsToIndexFiles(Context context, String indexFilesAbsolutePath) throws Exception {
        // Returns the relative path the note HTML uses for the checked to-do icon, copying the
        // asset first if needed.
        return copyIconFromAssetsToIndexFiles(context, indexFilesAbsolutePath, "checked.png");
    }

    public static String copyUncheckedIconFromAssetsToIndexFiles(Context context, String indexFilesAbsolutePath) throws Exception {
        return copyIconFromAssetsToIndexFiles(context, indexFilesAbsolutePath, "unchecked.png");
    }

    private static String copyIconFromAssetsToIndexFiles(Context context, String indexFilesAbsolutePath, String iconName) throws Exception {
        // Copies img/<iconName> from assets only when the file is missing, so repeated calls reuse
        // it. The path is joined by concatenation, so indexFilesAbsolutePath must end with a
        // separator.
        File file = new File(indexFilesAbsolutePath + iconName);
        if (!file.exists()) {
            FileUtil.copyAssetsFile(context, "img/" + iconName, file.getAbsolutePath());
        }
        return "index_files/" + iconName;
    }

    // ---- older viewer and its right-side MenuDrawer (moved from the older WizLocalMisc)

    public static String mInJectViewJSId = "viewnote.js";
    /**
     * Element ids for the Markdown and MathJax resources; like the other mInJect ids they are
     * mutable statics that this class never reads.
     */
    public static String mInJectMarkDownJSId = "MarkDown.js";
    public static String mInJectMarkDownCSSId = "MarkDown.css";
    public static String mInJectMathJaxJSId = "MathJax.js";

    public static void addDocument2Desktop(Context context, WizObject.WizDocument selectedDocument, String kbGuid)
    {
        // When WizLogger.isMeizuMx reports true, only a message is shown and no shortcut is
        // requested.
        if (WizLogger.isMeizuMx(context))
        {
            ToastUtil.showShortToast(context, R.string.prompt_mx_does_not_support_shortcuts);
            return;
        }
        // The shortcut is requested before the success message; the broadcast returns no result,
        // so the message does not confirm that the launcher placed it.
        createShorcutCore(context, selectedDocument, kbGuid);
        // No success message is shown when WizLogger.isMeizu reports true.
        if (!WizLogger.isMeizu(context))
        {
            ToastUtil.showShortToast(context, R.string.add_successfully);
        }
    }

    private static void createShorcutCore(Context context, WizObject.WizDocument selectedDocument, String kbGuid)
    {
        // Asks the launcher, through the install-shortcut broadcast, for an icon with the note's
        // title whose intent opens the note in the given kb. Whether and where it appears is up to
        // the launcher.
        Intent shortcutIntent = new Intent();
        shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, selectedDocument.title);
        ShortcutIconResource iconRes = ShortcutIconResource.fromContext(context, R.drawable.icon_wiz_shortcut);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                DesktopListenerActivity.getViewNoteIntent(context, kbGuid, selectedDocument.guid));
        context.sendBroadcast(shortcutIntent);
    }

    /**
     * Supplies what the right-side menu needs from the host screen: the night mode helper for the
     * mode button, and the database, tag and location used when a new note is started. The menu
     * asks for these at click time.
     */
    public static interface MenuDrawerHelper {
        /** 获取NightModeHelper */
        public NightModeHelper getNightModeHelper();
        public WizDatabase getCurrentDb();
        public String getNewNoteTag();
        public String getNewNoteLocation();
    }

    public static void downloadAttacumentData(Context ctx, WizDatabase db, WizAttachment att, String token, WizAsyncThread thread) throws XmlRpcException, XmlRpcFault, IOException, Exception {
        // Downloads one attachment into its zip file path over a new server connection built from
        // the kb's database URL and the given token, rather than the shared instance that the
        // other methods here use.
        String userId = WizAccountSettings.getUserId(ctx);
        WizKb kb = db.getKbByGuid(db.getKbGuid());
        WizKSXmlRpcServer ks = new WizKSXmlRpcServer(ctx, kb.kbDatabaseUrl, userId, token, kb.kbGuid);
        // The before and after hooks bracket the transfer. If downloadAttachment throws,
        // onAttachmentDownloaded is not called.
        db.onBeforeDownloadAttachment(att);
        File destFile = att.getZipFile(ctx, userId);
        // Progress callbacks are accepted but ignored.
        ks.downloadAttachment(att.guid, destFile, new WizKSXmlRpcServer.WizDownloadDataEvents() {
            @Override
            public void onProgress(int percent) {
            }
            
            @Override
            public void onDataSize(long dataSize, long progressSize) {
            }
        });
        db.onAttachmentDownloaded(att);
    }

    public static MenuDrawer getDefaultMenuDrawer(final Activity activity, final MenuDrawerHelper helper) {
        // The drawer sits behind the content on the right and can be dragged from anywhere in the
        // window.
        final MenuDrawer menu = MenuDrawer.attach(activity, Type.BEHIND, Position.RIGHT, MenuDrawer.MENU_DRAG_WINDOW);
        changeMenuDrawerView(activity, helper, menu);
        // 66 dp is converted to pixels for the current density.
        menu.setMenuSize(WizMisc.dip2px(activity, 66));
        return menu;
    }

    /**
     * Installs a new menu view and wires its buttons: settings, the day and night switch, and five
     * new-note buttons that each log an action name, open the editor with their own
     * AddAttachmentType, and close the drawer. Calling it again replaces the view and its
     * listeners.
     */
    public static void changeMenuDrawerView(final Activity activity, final MenuDrawerHelper helper, final MenuDrawer menu)
    {
        // The menu view has to be set before the findViewById calls below, which look up buttons
        // in it.
        menu.setMenuView(getMenuView(activity, helper));
        menu.getMenuView().findViewById(R.id.global_right_menu_settings).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SystemSettingActivity.start(activity);
                
            }
        });
        
        
        menu.getMenuView().findViewById(R.id.global_right_menu_mode).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The night mode setting is read before the switch, so the branch reflects the
                // mode being left.
                NightModeHelper nightModeHelper = helper.getNightModeHelper();
                TextView modeView = (TextView) v;
                // Switches mode and then relabels the button to offer the opposite mode. This
                // matches what getMenuView shows on creation.
                if (WizSystemSettings.isNightModeOpen(activity)) {
                    // 当前是夜间模式，切换到白天模式
                    nightModeHelper.close();
                    modeView.setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(R.drawable.sliding_menu_tools_night_mode), null, null);
                    modeView.setText(R.string.night_mode);
                } else {
                    // 当前是白天模式，切换到夜间模式
                    nightModeHelper.open();
                    modeView.setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(R.drawable.sliding_menu_tools_day_mode), null, null);
                    modeView.setText(R.string.day_mode);
                }
            }
        });
        
        menu.getMenuView().findViewById(R.id.global_right_menu_new_note).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WizLogger.logActionOneDay(activity, "new_text_note");
                // The new note takes its initial tag and location from the helper at click time,
                // so they follow the current screen.
                startEditNoteActivity(activity, helper.getCurrentDb(), helper.getNewNoteTag(), helper.getNewNoteLocation(), AddAttachmentType.Null);
                menu.closeMenu();
            }
        });
        menu.getMenuView().findViewById(R.id.global_right_menu_take_photo).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WizLogger.logActionOneDay(activity, "new_photo_note");
                startEditNoteActivity(activity, helper.getCurrentDb(), helper.getNewNoteTag(), helper.getNewNoteLocation(), AddAttachmentType.Camera);
                menu.closeMenu();
            }
        });
        menu.getMenuView().findViewById(R.id.global_right_menu_record).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WizLogger.logActionOneDay(activity, "new_voice_note");
                startEditNoteActivity(activity, helper.getCurrentDb(), helper.getNewNoteTag(), helper.getNewNoteLocation(), AddAttachmentType.Audio);
                menu.closeMenu();
            }
        });
        menu.getMenuView().findViewById(R.id.global_right_menu_finger_paint).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WizLogger.logActionOneDay(activity, "new_finger_paint_note");
                startEditNoteActivity(activity, helper.getCurrentDb(), helper.getNewNoteTag(), helper.getNewNoteLocation(), AddAttachmentType.Paint);
                menu.closeMenu();
            }
        });
        menu.getMenuView().findViewById(R.id.global_right_menu_voice_to_text).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WizLogger.logActionOneDay(activity, "new_voice_to_text_note");
                startEditNoteActivity(activity, helper.getCurrentDb(), helper.getNewNoteTag(), helper.getNewNoteLocation(), AddAttachmentType.VoiceToText);
                menu.closeMenu();
            }
        });
    }

    private static View getMenuView(Activity activity, MenuDrawerHelper helper) {
        View view = View.inflate(activity, R.layout.global_right_menu, null);
        LinearLayout.LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params );
        
        // measureView needs the layout params set just above, or it falls back to its own
        // defaults.
        measureView(view);
        // This is the menu's natural content height, since measureView leaves the height
        // unspecified for a wrap-content view.
        int viewHeight = view.getMeasuredHeight();
        int screenhHight = WizSystemSettings.getScreenHeight(activity);
        View contentView = view;
        
        // The menu is wrapped in a ScrollView only when its natural height exceeds the screen.
        // Otherwise it is stretched to fill the drawer.
        if (viewHeight > screenhHight) {
            contentView = addScrollView(activity, view);
        } else {
            params.width = android.widget.LinearLayout.LayoutParams.MATCH_PARENT;
            params.height = android.widget.LinearLayout.LayoutParams.MATCH_PARENT;
            view.setLayoutParams(params);
        }
        NightModeHelper nightModeHelper = helper.getNightModeHelper();
        // findViewById searches descendants, so the button is found whether or not the menu was
        // wrapped.
        TextView modeView = (TextView) contentView.findViewById(R.id.global_right_menu_mode);
        // The button shows the mode it will switch to, not the current one.
        if (WizSystemSettings.isNightModeOpen(activity)) {
            // 当前是夜间模式，按钮显示为白天模式
            modeView.setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(R.drawable.sliding_menu_tools_day_mode), null, null);
            modeView.setText(R.string.day_mode);
        } else {
            // 当前是白天模式，按钮显示为夜间模式
            modeView.setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(R.drawable.sliding_menu_tools_night_mode), null, null);
            modeView.setText(R.string.night_mode);
        }
        
        return contentView;
    }

    private static View addScrollView(Context ctx, View view) {
        // Wraps the menu in a ScrollView that fills the drawer and paints the sliding-menu
        // background color, so a menu taller than the screen can scroll.
        ScrollView scrollView = new ScrollView(ctx);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(layoutParams);
        scrollView.setBackgroundResource(R.color.background_sliding_menu_normal);
        scrollView.addView(view);
        return scrollView;
    }

    private static void startEditNoteActivity(Activity activity, WizDatabase db, String initTagGuid, String initLocation, AddAttachmentType attType) 
    {
        // Users who are not isAuthor only get a message. No editor is opened.
        if (!db.isAuthor())
        {
            ToastUtil.showShortToastFormatWithStrResIds(activity, R.string.no_permission, R.string.new_note);
        }
        else
        {
            // Null tag and location are passed on as empty strings.
            String tagGuid = initTagGuid == null ? "" : initTagGuid;
            String location = initLocation == null ? "" : initLocation;
            startNewNoteActivity(activity, db.getKbGuid(), tagGuid, location, attType);
        }
    }

    public static void startNewNoteActivity(Activity ctx, String kbGuid, String initTagGuid, String initLocation, AddAttachmentType attType)
    {
        // The version check decides which editor activity opens.
        if(WizSystemSettings.isSDKVersion4(ctx)){
            EditNoteByContentViewActivity.start(ctx, kbGuid, initTagGuid, initLocation, attType);
        } else {
            NewNoteActivity.start(ctx, kbGuid, initTagGuid, initLocation, attType);
        }
    }

    public static void measureView(View child)
    {
        // 1,World_wrap 2,Match_Parent 3,依固定值(以dp为单位)
        ViewGroup.LayoutParams p = child.getLayoutParams();
        // A view that has never been added to a parent has no layout params. It is measured as
        // full width and wrap-content height.
        if (p == null)
        {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // A parent spec of 0 is UNSPECIFIED with size 0, so the width is not bounded by any real
        // parent.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec = 0;
        // Only a positive fixed height is enforced. MATCH_PARENT and WRAP_CONTENT are both
        // negative, so they fall to UNSPECIFIED and the view reports its natural content height.
        if (lpHeight > 0)
        {
            // 精确测量
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        }
        else
        {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        // Afterwards getMeasuredWidth and getMeasuredHeight hold the result. Callers read them
        // straight after this call.
        child.measure(childWidthSpec, childHeightSpec);
    }

    private static int getAttachmentNumDrawableResId(boolean isSmartBar,WizDatabase db,String documentGuid){
        int attachemtnDrawableId;
        // Counts 0 to 9 have their own icons. Any other count uses the "n" icon.
        switch(db.getAttachmentsCountFromDb(documentGuid)){
            case 0:
                if(isSmartBar){
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_mx;
                }else{
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_gray;
                }
                break;
            case 1:
                if(isSmartBar){
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_1_mx;
                }else{
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_1_gray;
                }
                break;
            case 2:
                if(isSmartBar){
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_2_mx;
                }else{
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_2_gray;
                }
                break;
            case 3:
                if(isSmartBar){
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_3_mx;
                }else{
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_3_gray;
                }
                break;
            case 4:
                if(isSmartBar){
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_4_mx;
                }else{
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_4_gray;
                }
                break;
            case 5:
                if(isSmartBar){
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_5_mx;
                }else{
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_5_gray;
                }
                break;
            case 6:
                if(isSmartBar){
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_6_mx;
                }else{
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_6_gray;
                }
                break;
            case 7:
                if(isSmartBar){
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_7_mx;
                }else{                    
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_7_gray;
                }
                break;
            case 8:  
                if(isSmartBar){
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_8_mx;
                }else{
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_8_gray;
                }
                break;
            case 9:  
                if(isSmartBar){
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_9_mx;
                }else{
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_9_gray;
                }
                break;
            default:
                if(isSmartBar){
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_n_mx;
                }else{
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_n_gray;
                }
                break;
        }
        return attachemtnDrawableId;
    }

    public static int getAttachmentNumDrawableResIdForMX(WizDatabase db,String documentGuid){
        // Reads the attachment count from the database and returns the _mx icon for it.
        return getAttachmentNumDrawableResId(true, db, documentGuid);
    }

    public static int getAttachmentNumDrawableResIdForNormal(WizDatabase db,String documentGuid){
        // Reads the attachment count from the database and returns the gray icon for it.
        return getAttachmentNumDrawableResId(false, db, documentGuid);
    }

    public static void injectAssetsCSS(android.webkit.WebView webView, String[] assetsCSS, String cssId) {
        StringBuilder scriptText = new StringBuilder("javascript: ");
        for (String fileName : assetsCSS) {
            // Same scheme as injectScripts, with link elements appended to head.
            scriptText.append("{ var e = document.createElement('link'); e.id='" + cssId
                    + "'; e.rel='stylesheet'; e.type='text/css'; e.href='file:///android_asset/" + fileName
                    + "'; document.head.appendChild(e); }");
        }
        webView.loadUrl(scriptText.toString());
    }

    public static void startViewNoteActivity(Context ctx, String kbGuid, String documentGuid) {
        // Devices with a smart bar get their own viewer activity.
        if (WizLogger.hasSmartBar(ctx)) {
            cn.lormeza.note.ViewNoteForSmartBarActivity.start(ctx, kbGuid, documentGuid);
        } else {
            cn.lormeza.note.ViewNoteForCommonActivity.start(ctx, kbGuid, documentGuid);
        }
    }
}
