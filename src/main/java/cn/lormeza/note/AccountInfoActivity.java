/*
 * Shows the signed-in account's profile screen: an avatar header, a medal icon in a custom
 * toolbar, and a RecyclerView of rows built from values stored in the local account database.
 * initData fills mAccountInfoDatas, AccountInfoAdapter binds that list, and each row click goes
 * through OnRecyclerViewItemClickListener to handleClick, which routes by the row's title resource
 * id. An avatar change moves from album or camera, through ClipImageActivity and onActivityResult,
 * to uploadAvatar, which posts a multipart request in a background action and refreshes the cache
 * and view when the server answers 200. Renames and VIP upgrades also call the server in the
 * background, then rebuild the list and notify the adapter. Event-center listeners registered in
 * onCreate are removed in onDestroy.
 */
package cn.lormeza.note;

import cn.lormeza.note.ui.WizLoading;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lormeza.analytics.Analytics;
import cn.lormeza.note.receiver.WizWidget;
import cn.lormeza.note.service.ClipboardWatchService;
import cn.lormeza.note.service.NotifyService;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizApiUrl;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizAvatarCache;
import cn.lormeza.sdk.api.WizEventsCenter;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.exception.ExternalStorageNotAvailableException;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.ImageUtil;
import cn.lormeza.sdk.util.WizMisc;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.NetworkUtil;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.UploadAvatarUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the medal and page-viewed listeners so the toolbar medal icon and the templates row's
 * marker can refresh while the screen is open; see onShowMedal and onPageViewed at the end.
 */
public class AccountInfoActivity extends WizBaseActivity implements WizEventsCenter.WizMedalListener , WizEventsCenter.WizPageViewedListener {
    /**
     * Backing list for the adapter; initData clears and refills this same instance, so after any
     * rebuild the adapter only needs notifyDataSetChanged, never a new list reference.
     */
    private List<AccountInfoData> mAccountInfoDatas = new ArrayList<AccountInfoActivity.AccountInfoData>();
    private ImageView userAvatar;
    private AccountInfoAdapter mAccountInfoAdapter;
    private WizDatabase mDb;
    private RecyclerView mInfoList;
    private ImageView mMedalIcon;

    /**
     * Starts through the fragment, so the result is delivered to that fragment with ACTIVITY_ID;
     * this screen sets RESULT_OK after a successful rename or avatar upload.
     */
    public static void startForResult(Fragment frag) {
        Intent intent = new Intent(frag.getActivity(), AccountInfoActivity.class);
        frag.startActivityForResult(intent, ACTIVITY_ID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info);
        // The database must be opened before init, because initData reads every row value from
        // mDb.
        mDb = WizDatabase.getDb(this, getAccountUserId(), null);
        init();
        WizEventsCenter.addWizMedalListener(this);
        WizEventsCenter.addPageViewedListener(this);
    }

    private void init() {
        // Data is built before initRecyclerView attaches the adapter, so the first layout already
        // has rows; initActionbar assigns mMedalIcon, which setMedalIconImg and onPageViewed use
        // later.
        initData(false);
        initActionbar();
        initAvatar();
        initRecyclerView();
    }

    /**
     * upgradedVip forces the account-type row to read VIP even when mDb.getUserType still reports
     * the old type; onUpdateVip passes true after an upgrade result, every other caller passes
     * false.
     */
    private void initData(boolean upgradedVip) {
        String mUserDisplayName = mDb.getKeyOfAccountDisplayName();
        if (CreateAccountActivity.isAnonymousCreate && TextUtils.isEmpty(mUserDisplayName)) {
            int position = getAccountUserId().indexOf("@");
            if (position != -1) {
                mUserDisplayName = getAccountUserId().substring(0, position);
            }
        }
        String mEmail = getAccountUserId();
        String trafficLimitStr = mDb.getTrafficLimitString();
        String trafficUsageStr = mDb.getTrafficUsageString();
        long trafficLimit = mDb.getTrafficLimit();
        long trafficUsage = mDb.getTrafficUsage();
        String mTrafficContent;
        // When either string is empty or either number is -1, the strings are shown unchanged;
        // otherwise usage is capped for display, so usage 120 against limit 100 prints the limit
        // string on both sides of the slash.
        if (TextUtils.isEmpty(trafficUsageStr) || TextUtils.isEmpty(trafficLimitStr) || trafficLimit == -1
                || trafficUsage == -1) {
            mTrafficContent = getString(R.string.monthly_traffic_usage, trafficUsageStr + "/" + trafficLimitStr);
        } else {
            if (trafficUsage > trafficLimit) {
                mTrafficContent = getString(R.string.monthly_traffic_usage, trafficLimitStr + "/" + trafficLimitStr);
            } else {
                mTrafficContent = getString(R.string.monthly_traffic_usage, trafficUsageStr + "/" + trafficLimitStr);
            }
        }
        String mUserTypeString;
        WizDatabase.UserType userType = mDb.getUserType();
        if (userType == WizDatabase.UserType.VIP || upgradedVip) {
            mUserTypeString = "VIP";
        } else {
            mUserTypeString = getString(R.string.free_user);
        }
        String mMyWizEmail = mDb.getMywizEmail();
        String userPoints = mDb.getUserPoints();

        // Rows are matched by title id rather than position in handleClick, so the conditional
        // email row may be absent without shifting any click target.
        mAccountInfoDatas.clear();
        mAccountInfoDatas.add(new AccountInfoData(R.drawable.icon_account_info_nick, R.string.account_info_user_nick_name,
                mUserDisplayName, R.drawable.icon_item_more));
        // Rows made with the three-argument constructor keep a more-icon id of 0, and
        // onBindViewHolder's setBackgroundResource(0) then shows no arrow for them.
        mAccountInfoDatas.add(new AccountInfoData(R.drawable.icon_account_info_email, R.string.message_enter_user_email,
                mEmail));
        mAccountInfoDatas.add(new AccountInfoData(R.drawable.icon_account_info_traffic, R.string.account_info_monthly_traffic_usage,
                mTrafficContent));
        mAccountInfoDatas.add(new AccountInfoData(R.drawable.icon_account_info_account_type, R.string.account_info_account_type,
                mUserTypeString, R.drawable.icon_item_more));
        mAccountInfoDatas.add(new AccountInfoData(R.drawable.icon_account_info_template, R.string.my_templates,
                null, R.drawable.icon_item_more));
        // The mail-address row is added only when no server address is stored for this user id
        // (null or empty).
        if (TextUtils.isEmpty(WizSystemSettings.getServerAddress(getAccountUserId(), null))) {
            mAccountInfoDatas.add(new AccountInfoData(R.drawable.icon_account_info_email, R.string.account_info_my_wiz_email,
                    mMyWizEmail, R.drawable.icon_item_more));
        }
        mAccountInfoDatas.add(new AccountInfoData(R.drawable.icon_account_info_note_data,
                R.string.document_data_statistics, null, R.drawable.icon_item_more));
        mAccountInfoDatas.add(new AccountInfoData(R.drawable.icon_account_info_points,
                R.string.account_info_my_points, userPoints, R.drawable.icon_item_more));
        mAccountInfoDatas.add(new AccountInfoData(R.drawable.icon_account_info_logout,
                R.string.sliding_menu_logout, null));
    }

    private void initRecyclerView() {
        mInfoList = (RecyclerView) findViewById(R.id.account_info_list_view);
        mInfoList.setLayoutManager(new LinearLayoutManager(this));
        mAccountInfoAdapter = new AccountInfoAdapter();
        mInfoList.setAdapter(mAccountInfoAdapter);
        // Clicks reach handleClick with the row object taken from the clicked view's tag, not with
        // a list index.
        mAccountInfoAdapter.setOnRecyclerViewItemClickListener(new OnRecyclerViewItemClickListener() {

            @Override
            public void onItemClick(View v, AccountInfoData data) {
                handleClick(data);
            }
        });
    }

    private void initAvatar() {
        userAvatar = (ImageView) findViewById(R.id.account_user_avatar);
        userAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangeAvatarDialog();
            }
        });
        // The cached avatar is preferred; otherwise the file at the saved avatar path is decoded,
        // and BitmapFactory.decodeFile returns null for a missing or unreadable file, which falls
        // through to the default drawable.
        WizObject.WizAvatar avatar = WizAvatarCache.getAvatar(this, getAccountUserId(), getAccountUserId());
        Bitmap avatarBmp = null;
        if (avatar == null) {
            String avatarUrl = WizSystemSettings.getAvatarUrl(this);
            avatarBmp = BitmapFactory.decodeFile(avatarUrl);
        } else {
            avatarBmp = avatar.bitmap;
        }
        if (avatarBmp != null) {
            userAvatar.setImageBitmap(avatarBmp);
        } else {
            userAvatar.setImageResource(R.drawable.default_user_avatar);
        }
    }

    private void initActionbar() {
        CollapsingToolbarLayout mToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        // The collapsing layout's title is blanked because the custom toolbar view added below
        // supplies the visible content.
        mToolbarLayout.setTitle("");
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.account_info_toolbar);
            // The medal icon lives inside the custom view, so it can be found only after
            // setCustomView has inflated it.
            mMedalIcon = (ImageView) findViewById(R.id.accountInfoMedal);
            setMedalIconImg();
            mMedalIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MedalsActivity.startForResult(AccountInfoActivity.this);
                }
            });
        }
    }

    /**
     * The red variant stays until the medals page has been browsed; onPageViewed calls this again
     * when that page reports being viewed.
     */
    private void setMedalIconImg() {
        if (WizSystemSettings.isBrowsedMedals(this)) {
            mMedalIcon.setImageResource(R.drawable.icon_medal_userinfo);
        } else {
            mMedalIcon.setImageResource(R.drawable.icon_medal_userinfo_red);
        }
    }

    private void handleClick(AccountInfoData data) {
        // Routing uses the title resource id stored in each row; the email and traffic rows have
        // no case and fall to default, so tapping them does nothing.
        switch (data.accountInfoItemTitleResId) {
        case R.string.account_info_account_type:
            UpgradeVIPActivity.startForResult(this);
            break;
        case R.string.account_info_user_nick_name:
            showChangeNameDialog(data);
            break;
        case R.string.account_info_my_points:
            // The points row needs a network connection; offline, a toast is shown and no screen
            // is opened.
            if (!NetworkUtil.isOnline(this)) {
                ToastUtil.showShortToast(this, R.string.error_message_no_network);
                break;
            }
            RecycleNoteActivity.start(this);
            break;
        case R.string.document_data_statistics:
            NoteStatisticDataActivity.start(this);
            break;
        case R.string.my_templates:
            TemplatesActivity.start(this);
            break;
        case R.string.account_info_my_wiz_email:
            KbAccountMyWizEmailSettingsActivity.start(this, data.accountInfoItemContent);
            break;
        case R.string.sliding_menu_logout:
            // Both listeners cancel the dialog, but only the second one goes on to log out.
            WizDialogHelper.showTwoOkCancelDialog(this, R.string.sliding_menu_logout, R.string.logout_dialog, new WizDialogHelper.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            }, new WizDialogHelper.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    logOut();
                }
            });
            break;
        default:
            break;
        }
    }

    /**
     * Clears the stored avatar path and default user id and stops the notify and clipboard
     * services before the widget refresh and application restart; finish then closes this screen.
     */
    private void logOut() {
        WizSystemSettings.setAvatarUrl(this, "");
        WizSystemSettings.setDefaultUserId(this, "");
        NotifyService.stop(this);
        ClipboardWatchService.stop(this);
        WizWidget.updateWizWidget(this);
        
        MainActivity.restartApplication(this);
        Analytics.getInstance().recordAction("SignOut");
        finish();
    }

    private void showChangeNameDialog(final AccountInfoData data) {
        View view = View.inflate(this, R.layout.dialog_enter_text, null);
        final EditText editText = (EditText) view.findViewById(R.id.dialog_name_editText);
        // Prefills the current name with the cursor at its end, so the row's content must be
        // non-null here because its length is read.
        editText.setText(data.accountInfoItemContent);
        editText.setSelection(data.accountInfoItemContent.length());
        
        Dialog dialog = WizDialogHelper.createAlertDialogBySoftInputWindow(this, R.string.account_info_user_nick_name, view, editText, new WizDialogHelper.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newDisplayName = editText.getText().toString();
                // Empty input only shows a "cannot be empty" toast and closes the dialog; no
                // server call is made.
                if (TextUtils.isEmpty(newDisplayName)) {
                    ToastUtil.showShortToast(AccountInfoActivity.this, getString(R.string.prompt_cannot_empty, getString(R.string.account_info_user_nick_name)));
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                    changeNameOnServer(newDisplayName);
                }
            }
        }, new WizDialogHelper.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * work runs the rename and then reloads user info in the background action; onEnd rebuilds
     * rows from mDb so the new name appears, while onException shows a save-failure toast and logs
     * the error.
     */
    private void changeNameOnServer(final String nickName) {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread thread, Object actionData) throws Exception {
                WizASXmlRpcServer.getInstance().changeDisplayName(nickName);
                boolean success = true;

                if(!success)
                    throw new Exception();
                
                // 更改服务器上的用户名后，需要更新本地账号信息
                WizASXmlRpcServer.getInstance().updateUserInfo();
                
                return null;
            }

            @Override
            public void onEnd(Object actionData, Object ret) {
                WizMisc.WizMedalMisc.getNewMedal(6, false);
                // The list is rebuilt with upgradedVip false, so the account type again comes only
                // from the database.
                initData(false);
                mAccountInfoAdapter.notifyDataSetChanged();
                // Tells the launching fragment that account data changed.
                setResult(Activity.RESULT_OK);
            };
            @Override
            public void onException(Object actionData, Exception e) {
                ToastUtil.showShortToast(AccountInfoActivity.this, R.string.tip_sava_failed);
                Logger.printExceptionToFile(AccountInfoActivity.this, e);
            };
        });
    }

    private void showChangeAvatarDialog() {
        WizDialogHelper.OnClickListener itemListener = new WizDialogHelper.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 opens the album picker; index 1 requests the camera permission with
                // request code 11, the same code onPermissionGranted checks before starting the
                // camera.
                switch (which) {
                case 0:
                	startAlbum();
                    break;
                case 1:
                    requestPermission(android.Manifest.permission.CAMERA, 11);
                    break;
                default:
                    break;
                }
            }
        };
        WizDialogHelper.showMultiItemsDialog(this, R.string.account_info_user_avatar, 
                new int[] {R.string.account_info_user_choose_photos, R.string.account_info_user_take_photo}, 
                itemListener);
    }

    private String getAccountUserId() {
    	return WizAccountSettings.getUserId(this);
    }
    
    @Override
    protected void onPermissionDeny(String permission, int requestCode, boolean shouldShowAgain) {
    	super.onPermissionDeny(permission, requestCode, shouldShowAgain);
    	// Any denial shows the camera-denied dialog, which fits because the camera is the only
    	// permission requested on this screen.
    	WizDialogHelper.showPermissionDenyDialog(this, R.string.permission_camera_deny, false);
    }
    
    @Override
    protected void onPermissionGranted(String permission, int requestCode) {
    	super.onPermissionGranted(permission, requestCode);
    	// Both the request code and the permission name must match before the camera opens.
    	if (requestCode == 11) {
    		if (TextUtils.equals(android.Manifest.permission.CAMERA, permission)) {	// 拍照
    			startCapture();
    		}
    	}
    }
    
    private void startCapture() {
    	Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes its full image to IMAGE_FILE_NAME in the external storage root;
		// onActivityResult rebuilds this same path for OPEN_CAMERA, so both places must change
		// together.
		Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME));
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(openCameraIntent, OPEN_CAMERA);
    }
    
    private void startAlbum() {
    	ChooseAlbumActivity.startForResult(this, true);
    }

    /**
     * Sends a multipart POST whose body is the token text field, then the "avatar" file field,
     * then the closing boundary, written in that order through UploadAvatarUtil; work returns the
     * HTTP status code, which onEnd compares with 200.
     */
    private void uploadAvatar(final String imgPath) {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread thread, Object actionData) throws Exception {
                WizLoading.showLoading(AccountInfoActivity.this, R.string.account_info_user_avatar_upload);
                String imgUrl = WizApiUrl.getUploadAvatarURL();
                Map<String, String> textParams = new HashMap<>();
                Map<String, File> fileparams = new HashMap<>();
                URL url = new URL(imgUrl);
                File file = new File(imgPath);
                fileparams.put("avatar", file);
                textParams.put("token", WizASXmlRpcServer.getInstance().getToken());
                // 创建、 设置HttpURLConnection的参数
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Gives up connecting after 30000 ms, which surfaces as an exception in
                // onException.
                conn.setConnectTimeout(30000);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setRequestProperty("Charset", "UTF-8");
                conn.setRequestProperty("ser-Agent", "Fiddler");
                // The boundary declared here is the one every part written to the body must be
                // separated by.
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=--my_boundary--");
                OutputStream os = conn.getOutputStream();
                DataOutputStream ds = new DataOutputStream(os);
                UploadAvatarUtil.writeStringParams(textParams, ds);
                UploadAvatarUtil.writeFileParams(fileparams, ds);
                UploadAvatarUtil.paramsEnd(ds);
                // 对文件流操作完后，要记得及时关闭
                os.close();
                // 获取并返回服务器端的响应
                return conn.getResponseCode();
            }

            @Override
            public void onEnd(Object actionData, Object ret) {
                WizLoading.dismissLoading();
                // On 200 the old cached avatar is deleted and getAvatar is called to fill the
                // cache again; a failure in the medal step or the delete is only logged and does
                // not stop the path being saved or the view updating.
                if ((Integer) ret == 200) {
                	try {
						WizMisc.WizMedalMisc.getNewMedal(5, false);
						WizAvatarCache.deleteAvatar(AccountInfoActivity.this, getAccountUserId());
					} catch (Exception e) {
						Logger.printExceptionToFile(AccountInfoActivity.this, e);
					}
                    WizAvatarCache.getAvatar(AccountInfoActivity.this, getAccountUserId(), getAccountUserId());
                    WizSystemSettings.setAvatarUrl(AccountInfoActivity.this, imgPath);
                    // The view shows the local cropped file with rounded corners rather than
                    // waiting for the cache.
                    userAvatar.setImageBitmap(ImageUtil.getRoundCornerBitmap(AccountInfoActivity.this,
                            ImageUtil.getBitmap(imgPath)));
                    setResult(Activity.RESULT_OK);
                } else {
                    // Any status other than 200 shows an upload-failed toast and leaves the saved
                    // avatar path unchanged.
                    ToastUtil.showLongToast(AccountInfoActivity.this, R.string.upload_failed);
                }
            }

            @Override
            public void onException(Object actionData, Exception e) {
                // The loading indicator is dismissed on failure as well, so it never stays on
                // screen after an exception.
                WizLoading.dismissLoading();
                Logger.printExceptionToFile(AccountInfoActivity.this, e);
            }
        });
    }

    protected String getPassword() {
        return WizAccountSettings.getAccountPasswordByUserId(this, getAccountUserId());
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; a cancelled album, camera, crop or upgrade screen
        // changes nothing here.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ClipImageActivity.ACTIVITY_ID) {
            	// ClipImageActivity returns the cropped file path under "crop_image", which
            	// becomes the upload source.
            	String imgPath = data.getStringExtra("crop_image");
                uploadAvatar(imgPath);
            } else if (requestCode == ChooseAlbumActivity.ACTIVITY_ID) {
	        	String[] imagePaths = ChooseAlbumActivity.getAllPath(data);
	        	// Only the first selected path is sent on to cropping; an empty array would throw
	        	// here.
	        	final String imagePath = imagePaths[0];
	        	ClipImageActivity.startForResult(this, imagePath);
			} else if (requestCode == OPEN_CAMERA) {
				// Rebuilds the same external-storage path that startCapture handed to the camera.
				final String imagePath = Environment.getExternalStorageDirectory() + "/" + IMAGE_FILE_NAME;
				ClipImageActivity.startForResult(this, imagePath);
			} else if (requestCode == UpgradeVIPActivity.ACTIVITY_ID) {
	            onUpdateVip();
	        }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Reloads user info from the server in the background and, when work returns true, rebuilds
     * the rows with upgradedVip true so the type row shows VIP at once; exceptions go to the
     * default handler and the list stays as it was.
     */
    private void onUpdateVip() {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
            
            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread thread, Object actionData) throws Exception {
                Context context = AccountInfoActivity.this;
                String userId = mDb.getUserId();
                String password = WizAccountSettings.getAccountPasswordByUserId(context, userId);
                WizASXmlRpcServer.getInstance().updateUserInfo();
                return true;
            }
            
            @Override
            public void onEnd(Object actionData, Object ret) {
                if ((Boolean) ret) {
                    initData(true);
                    mAccountInfoAdapter.notifyDataSetChanged();
                }
            }
            
            @Override
            public void onException(Object actionData, Exception e) {
                super.onException(actionData, e);
            }
        });
    }

    /**
     * The toolbar's up button behaves like back, which here only finishes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            ret = true;
            break;
        default:
        	ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }
    
    @Override
    protected void onDestroy() {
        // Listeners are removed before super.onDestroy so the event center stops calling into this
        // finished activity.
        WizEventsCenter.removeWizmedalListener(this);
        WizEventsCenter.removePageViewedListener(this);
    	super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    
    /**
     * Row model; the title resource id doubles as the row's key, both for handleClick routing and
     * for the templates "new" marker in onBindViewHolder.
     */
    public class AccountInfoData {
        public int accountInfoItemIconResId;
        public int accountInfoItemTitleResId;
        public String accountInfoItemContent;
        public int accountInfoMoreIconResId;

        public AccountInfoData(int accountInfoItemIconResId, int accountInfoItemTitleResId,
                String accountInfoItemContent, int accountInfoMoreIconResId) {
            this.accountInfoItemIconResId = accountInfoItemIconResId;
            this.accountInfoItemTitleResId = accountInfoItemTitleResId;
            this.accountInfoItemContent = accountInfoItemContent;
            this.accountInfoMoreIconResId = accountInfoMoreIconResId;
        }

        public AccountInfoData(int accountInfoItemIconResId, int accountInfoItemTitleResId,
                String accountInfoItemContent) {
            this.accountInfoItemIconResId = accountInfoItemIconResId;
            this.accountInfoItemTitleResId = accountInfoItemTitleResId;
            this.accountInfoItemContent = accountInfoItemContent;
        }
    }
    /**
     * Holds the row's child views so binding does not repeat findViewById for every recycled row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mAccountInfoItemIcon;
        public TextView mAccountInfoItemTitle;
        public TextView mAccountInfoItemContent;
        public ImageView mAccountInfoItemMore;
        public ImageView mAccountInfoItemTitleIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            mAccountInfoItemIcon = (ImageView) itemView.findViewById(R.id.account_info_list_item_icon);
            mAccountInfoItemTitle = (TextView) itemView.findViewById(R.id.account_info_list_item_title);
            mAccountInfoItemContent = (TextView) itemView.findViewById(R.id.account_info_list_item_content);
            mAccountInfoItemMore = (ImageView) itemView.findViewById(R.id.account_info_list_item_more);
            mAccountInfoItemTitleIcon = (ImageView) itemView.findViewById(R.id.account_info_list_item_title_icon);
        }
    }

    /**
     * A single adapter instance is the click listener for every row view; the bound row object is
     * stored in the view's tag, so onClick recovers it without any position lookup.
     */
    public class AccountInfoAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener {

        private OnRecyclerViewItemClickListener mListener;

        public void setOnRecyclerViewItemClickListener(OnRecyclerViewItemClickListener l) {
            mListener = l;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflaterView = LayoutInflater.from(AccountInfoActivity.this).inflate(
                    R.layout.list_item_account_info, parent, false);
            inflaterView.setOnClickListener(this);
            return new ViewHolder(inflaterView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            AccountInfoData itemData = mAccountInfoDatas.get(position);
            viewHolder.mAccountInfoItemIcon.setImageResource(itemData.accountInfoItemIconResId);
            viewHolder.mAccountInfoItemTitle.setText(itemData.accountInfoItemTitleResId);
            // The "new" title icon shows only on the templates row, and only until the template
            // page has been viewed.
            boolean showNewIcon = !WizSystemSettings.isTemplatePageViewed() && itemData.accountInfoItemTitleResId == R.string.my_templates;
            viewHolder.mAccountInfoItemTitleIcon.setVisibility(showNewIcon ? View.VISIBLE : View.GONE);
            String content = itemData.accountInfoItemContent;
            // Null or empty content hides the content text, so rows such as templates show only an
            // icon and a title.
            if (TextUtils.isEmpty(content)) {
                viewHolder.mAccountInfoItemContent.setVisibility(View.GONE);
            } else {
                viewHolder.mAccountInfoItemContent.setVisibility(View.VISIBLE);
                viewHolder.mAccountInfoItemContent.setText(content);
            }
            viewHolder.mAccountInfoItemMore.setBackgroundResource(itemData.accountInfoMoreIconResId);
            // The tag is reset on every bind because holders are recycled across positions; a
            // stale tag would send a click to the wrong row.
            viewHolder.itemView.setTag(itemData);
        }

        @Override
        public int getItemCount() {
            return mAccountInfoDatas.size();
        }

        @Override
        public void onClick(View v) {
            // With no listener set, clicks are ignored.
            if (mListener != null) {
                mListener.onItemClick(v, (AccountInfoData) v.getTag());
            }
        }
    }

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, AccountInfoActivity.AccountInfoData data);
    }

    @Override
    public void onShowMedal(boolean showInHome) {
        // The medal dialog appears here only for events not meant for the home screen.
        if (!showInHome) {
            WizDialogHelper.showGetMedalDialog(this);
        }
    }

    /**
     * Temporary camera file name, shared by startCapture and the OPEN_CAMERA branch of
     * onActivityResult.
     */
    public static final String IMAGE_FILE_NAME = "clip_temp.png";
    public static final int OPEN_CAMERA = 200;
    /**
     * Request code obtained from WizMisc.getActivityId once, when the class is initialized.
     */
    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    @Override
    public void onPageViewed(WizEventsCenter.Page page) {
        // Viewing the medals page updates the toolbar icon; viewing the template page rebinds all
        // rows so the templates marker disappears.
        if (page == WizEventsCenter.Page.WizMedal) {
            setMedalIconImg();
        } else if (page == WizEventsCenter.Page.WizTemplate) {
            mAccountInfoAdapter.notifyDataSetChanged();
        }
    }
}
