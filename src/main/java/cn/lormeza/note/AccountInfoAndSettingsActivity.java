/*
 * Account screen built on WizBaseKeyValueActivity. getElements loads the current user's database
 * and info and returns the menu rows, getHeaderView supplies the avatar, name and email header,
 * and onItemClick opens the screen for the tapped row. Avatar changes go through a pick-or-capture
 * dialog, come back in onActivityResult and are uploaded through WizAsyncAction, after which the
 * header is redrawn. mDb and mUserInfo are set in getElements and read by the header, avatar and
 * email code. Child screens that change the account lead to a rebuild with init and a RESULT_OK
 * for this screen's caller.
 */
package cn.lormeza.note;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.lormeza.note.sdk.LoginHelper;
import cn.lormeza.note.sdk.PermissionUtil;
import cn.lormeza.note.sdk.WizCommonAdapter;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.note.ui.WizLoading;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizAvatarCache;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.exception.ReturnCodeException;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMedalUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * wiz account settings
 */
public class AccountInfoAndSettingsActivity extends WizBaseKeyValueActivity {

    /**
     * Request code used by startForResult; a caller's onActivityResult can match it to know this
     * screen returned.
     */
    public static final int ACTIVITY_ID = WizMisc.getActivityId();
    /**
     * User info read from the database in getElements and read again each time the rows are
     * rebuilt.
     */
    private WizObject.WizUserInfo mUserInfo;

    private WizDatabase mDb;
    private View headerView;

    /**
     * Starts from a fragment, so the result goes back to that fragment's onActivityResult under
     * ACTIVITY_ID.
     */
    public static void startForResult(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), AccountInfoAndSettingsActivity.class);
        fragment.startActivityForResult(intent, ACTIVITY_ID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected WizCommonAdapter.WizKeyValue[] getElements() {
        // Reopens the current user's database and rereads the user info on every call, so rows and
        // header show fresh data after init rebuilds the list.
        mDb = WizDatabase.getDb(this, WizAccountSettings.getUserId(this), "");
        mUserInfo = mDb.getUserInfo();
        List<WizCommonAdapter.WizKeyValue> keyValues = new ArrayList<>();
        // The VIP upgrade row exists only outside private cloud, so the list is one row shorter in
        // private cloud.
        if (!isPrivateCloud()) {
            keyValues.add(new WizCommonAdapter.WizKeyValue(this,
                    R.drawable.icon_account_info_vip,
                    R.string.upgrade_to_vip,
                    null, null, false));
        }
        keyValues.add(new WizCommonAdapter.WizKeyValue(this,
                R.drawable.icon_account_info_theme,
                R.string.color_theme,
                null, null, false));
        // Both branches build the same email row; only in private cloud does it carry
        // mUserInfo.wizMyWizEmail as its value.
        keyValues.add(isPrivateCloud()
                ? new WizCommonAdapter.WizKeyValue(this,
                R.drawable.icon_account_info_email,
                R.string.group_info_my_wiz_email,
                mUserInfo.wizMyWizEmail, null, false)
                : new WizCommonAdapter.WizKeyValue(this,
                R.drawable.icon_account_info_email,
                R.string.group_info_my_wiz_email,
                null, null, false));
        keyValues.add(new WizCommonAdapter.WizKeyValue(this,
                R.drawable.icon_account_info_archievement,
                R.string.my_achievements,
                null, null, false));
        keyValues.add(new WizCommonAdapter.WizKeyValue(this,
                R.drawable.icon_account_info_usage,
                R.string.usage_and_statistics,
                null, null, false));
        keyValues.add(new WizCommonAdapter.WizKeyValue(this,
                R.drawable.icon_safety_settings,
                R.string.system_settings_safe,
                null, null, false));
        keyValues.add(new WizCommonAdapter.WizKeyValue(this,
                R.drawable.icon_account_info_settings,
                R.string.title_settings,
                null, null, false));
        keyValues.add(new WizCommonAdapter.WizKeyValue(this,
                R.drawable.icon_account_info_help,
                R.string.feedback_and_help,
                null, null, false));
        keyValues.add(new WizCommonAdapter.WizKeyValue(this,
                R.drawable.icon_account_info_logout,
                R.string.sliding_menu_logout,
                null, null, false));

        // Rows appear in insertion order, but onItemClick tells them apart by their title string
        // rather than by position, so dropping the VIP row does not shift the handlers.
        return keyValues.toArray(new WizCommonAdapter.WizKeyValue[0]);
    }

    private boolean isPrivateCloud() {
        return WizApiUrl2.getInstance().isPrivateCloud();
    }

    @Override
    protected View getFooterView() {
        return null;
    }

    @Override
    protected View getHeaderView() {
        // init() runs again after a change, and the list keeps the header it was given first
        if (headerView == null) {
            headerView = LayoutInflater.from(this).inflate(R.layout.view_account_info_header, null);
        }
        initHeader();
        return headerView;
    }

    /**
     * Rebinds avatar, click handlers, name and email on the cached headerView; it needs mUserInfo
     * and mDb already loaded by getElements, and it runs again after an avatar upload.
     */
    private void initHeader() {
        ImageView imageView = (ImageView) headerView.findViewById(R.id.infoAvatar);
        imageView.setImageBitmap(getAvatarBitmap());
        // Tapping the avatar opens the change dialog, while tapping elsewhere on the header opens
        // the user info screen, whose RESULT_OK triggers init in onActivityResult.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangeAvatarDialog();
            }
        });
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountInfoUserActivity.startForResult(AccountInfoAndSettingsActivity.this);
            }
        });
        TextView userName = (TextView) headerView.findViewById(R.id.infoUserName);
        userName.setText(mUserInfo.getDisplayName());

        TextView email =  (TextView) headerView.findViewById(R.id.infoUserEmail);
        email.setText(mUserInfo.email);
    }

    private void showChangeAvatarDialog() {
        WizDialogHelper.OnClickListener listener = new WizDialogHelper.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index in the items array below: 0 picks from photos after a storage
                // permission check, and 1 takes a photo after a camera permission check.
                switch (which) {
                    case 0:
                        // The method to run is passed by name as a string, so "startPick" here and
                        // "startCapture" below must match those private method names.
                        PermissionUtil.executeWithCheckExternal(AccountInfoAndSettingsActivity.this, AccountInfoAndSettingsActivity.this, AccountInfoAndSettingsActivity.class,
                                "startPick", null);
                        break;
                    case 1:
                        PermissionUtil.executeWithCheckCamera(AccountInfoAndSettingsActivity.this, AccountInfoAndSettingsActivity.this,AccountInfoAndSettingsActivity.class,
                                "startCapture", null);
                        break;
                }
            }
        };
        WizDialogHelper.showMultiItemsDialog(this,
                R.string.account_info_user_avatar,
                new int[]{
                        R.string.account_info_user_choose_photos,
                        R.string.account_info_user_take_photo,
                },
                listener);
    }

    /**
     * CAMERA_CODE and PICK_CODE are the request codes that onActivityResult routes to uploadAvatar.
     * They must not clash with other codes handled there.
     */
    private void startCapture() {
        WizTakePhotoActivity.startForPicture(this, WizTakePhotoActivity.GetType.CaptureWithCrop, WizTakePhotoActivity.CAMERA_CODE);
    }

    private void startPick() {
        WizTakePhotoActivity.startForPicture(this, WizTakePhotoActivity.GetType.SinglePickWithCrop, WizTakePhotoActivity.PICK_CODE);
    }

    /**
     * Uploads the first image path from the result; an empty path list or a file that no longer
     * exists gives a failure toast and no upload.
     */
    private void uploadAvatar(Intent data) {
        final List<String> imagePaths = WizTakePhotoActivity.getImagePaths(data);
        if (WizMisc.isEmptyArray(imagePaths)) {
            ToastUtil.showShortToast(this, R.string.modify_failed);
            return;
        }
        final String imagePath = imagePaths.get(0);
        final File file = new File(imagePath);
        if (!file.exists()) {
            ToastUtil.showShortToast(this, R.string.modify_failed);
            return;
        }
        final String userId = mDb.getUserId();
        // work performs the upload, and onEnd or onException follows; imagePath, file and userId
        // are captured as finals for it.
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread thread, Object data) throws Exception {
                WizLoading.showLoading(AccountInfoAndSettingsActivity.this, R.string.account_info_user_avatar_upload);
                // Order matters: upload first, then delete the local file, drop the cached avatar
                // and fetch it again, so that initHeader in onEnd reads the new picture from the
                // cache.
                WizASXmlRpcServer.getInstance().uploadAvatar(imagePath);
                FileUtil.deleteFileOrDirectoryQuietly(file);
                WizAvatarCache.deleteAvatar(AccountInfoAndSettingsActivity.this, userId);
                WizAvatarCache.getAvatar(AccountInfoAndSettingsActivity.this, userId, userId, true);
                return null;
            }

            @Override
            public void onEnd(Object action, Object result) {
                WizLoading.dismissLoading();
                WizMedalUtil.getNewMedal(5, false);
                initHeader();
                // RESULT_OK tells the caller that the avatar changed.
                setResult(RESULT_OK);
            }

            @Override
            public void onException(Object action, Exception e) {
                // Failures are logged to file and shown as an upload failure, and the header keeps
                // the old avatar.
                WizLoading.dismissLoading();
                Logger.printExceptionToFile(AccountInfoAndSettingsActivity.this, e);
                ToastUtil.showLongToast(AccountInfoAndSettingsActivity.this, R.string.upload_failed);
            }
        });
    }

    /**
     * The first button only closes the dialog; the second closes it and logs out through
     * LoginHelper.
     */
    private void showLogOutDialog() {
        WizDialogHelper.showTwoOkCancelDialog(this,
                R.string.sliding_menu_logout,
                R.string.logout_dialog,
                new WizDialogHelper.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                },
                new WizDialogHelper.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        LoginHelper.logout();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled here; canceled ones go to super unchanged.
        if (resultCode == RESULT_OK) {
            // Both photo request codes lead to the same upload path.
            if (requestCode == WizTakePhotoActivity.CAMERA_CODE || requestCode == WizTakePhotoActivity.PICK_CODE) {
                uploadAvatar(data);
            } else if (requestCode == AccountInfoUserActivity.ACTIVITY_ID) {
                // User info may have changed on that screen, so rows and header are rebuilt and
                // the change is passed on to this screen's caller.
                init();
                setResult(RESULT_OK);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Falls back to the bundled default avatar when the cache returns no avatar, or one without a
     * bitmap.
     */
    protected Bitmap getAvatarBitmap() {
        WizObject.WizAvatar avatar = WizAvatarCache.getAvatar(this, mDb.getUserId(), mDb.getUserId());
        if (avatar != null && avatar.bitmap != null) {
            return avatar.bitmap;
        }
        return BitmapFactory.decodeResource(getResources(), R.drawable.default_user_avatar);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // id holds the row's title string resource, matching the titles set in getElements.
        switch ((int) id) {
            case R.string.upgrade_to_vip:
                UpgradeVIPActivity.startForResult(this);
                break;
            case R.string.color_theme:
                ColorThemeActivity.start(this);
                break;
            case R.string.my_achievements:
                MedalsActivity.startForResult(this);
                break;
            case R.string.sliding_menu_logout:
                showLogOutDialog();
                break;
            case R.string.usage_and_statistics:
                AccountInfoStatisticsActivity.startForResult(this);
                break;
            // In private cloud the address is edited in a dialog here; otherwise the current
            // mywizEmail is handed to a separate settings screen.
            case R.string.group_info_my_wiz_email:
                if (isPrivateCloud()) {
                    showSetWizMyWizEmailDialog();
                } else {
                    KbAccountMyWizEmailSettingsActivity.start(this, mUserInfo.mywizEmail);
                }
                break;
            case R.string.system_settings_safe:
                SafetySettingsActivity.start(this);
                break;
            case R.string.title_settings:
                SettingsActivity.start(this);
                break;
            case R.string.feedback_and_help:
                FeedBackActivity.start(this);
                break;
        }
    }

    /**
     * The hint shows the current address, or the row title when none is set; the entry is trimmed
     * and sent as it is, so an empty entry is sent as an empty string.
     */
    private void showSetWizMyWizEmailDialog() {
        View view = View.inflate(getApplicationContext(), R.layout.dialog_enter_text, null);
        EditText editView = (EditText) view.findViewById(R.id.dialog_name_editText);
        if (TextUtils.isEmpty(mUserInfo.wizMyWizEmail)) {
            editView.setHint(R.string.group_info_my_wiz_email);
        } else {
            editView.setHint(mUserInfo.wizMyWizEmail);
        }
        WizDialogHelper.createAlertDialogBySoftInputWindow(mActivity,
                R.string.app_name,
                view,
                editView,
                new WizDialogHelper.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String str = ((EditText) view
                                .findViewById(R.id.dialog_name_editText)).getText()
                                .toString().trim();
                        setWizMyWizEmail(str);
                        dialog.dismiss();
                    }
                }, new WizDialogHelper.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Loads the collector settings from the private cloud server before setting the address, then
     * on success rebuilds the list with init so the row shows the new value.
     */
    private void setWizMyWizEmail(final String myWizEmail) {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, Object>() {
            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread<Object, Object> action, Object data) throws Exception {
                WizASXmlRpcServer.getInstance().getCollectorSettingsFromPrivateCloud();
                WizASXmlRpcServer.getInstance().setWizMyWizEmail(myWizEmail);
                return null;
            }

            @Override
            public void onEnd(Object action, Object result) {
                ToastUtil.showShortToast(mActivity, R.string.modify_success);
                init();
            }

            @Override
            public void onException(Object action, Exception e) {
                Logger.printExceptionToFile( e);
                // Two extern codes from a ReturnCodeException map to their own toasts and return
                // early; any other failure gets the generic modify-failed toast.
                if (e instanceof ReturnCodeException) {
                    ReturnCodeException exception = (ReturnCodeException)e;
                    if (TextUtils.equals("WizErrorLicenceVip",exception.getExternCode())) {
                        ToastUtil.showShortToast(mActivity, R.string.tip_private_collection_vip);
                        return;
                    } else if (TextUtils.equals("WizErrorNotConfigServerUrl", exception.getExternCode())) {
                        ToastUtil.showShortToast(mActivity, R.string.tip_private_collector_set);
                        return;
                    }
                }

                ToastUtil.showShortToast(mActivity, R.string.modify_failed);
            }
        });
    }
}
