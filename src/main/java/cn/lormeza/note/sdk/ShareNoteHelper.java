/*
 * Gathers the sharing logic for notes. checkCanShare and hasPermissionToShare gate sharing by
 * account type, VIP status, business payment and knowledge-base permission, showing a toast or
 * dialog when sharing is refused. The app-list builders query the package manager for ACTION_SEND
 * activities of a MIME type, drop entries that need permissions this app does not request, and
 * move activities saved in settings to the front. addShareMenu and getShareMenuListData turn these
 * into a submenu or a list of ShareItem. onBeforeShare then chooses between text and a screen
 * capture, and the onShareDocument methods launch the chosen activity explicitly.
 */
package cn.lormeza.note.sdk;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.SubMenu;

import cn.lormeza.note.ModifyMobileActivity;
import cn.lormeza.note.R;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.settings.WizUserPreferences;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ShareNoteHelper {

    /**
     * Menu ids for which checkCanShare returns right after the anonymous and encrypted checks,
     * skipping the phone, VIP and business checks.
     */
    private static List<Integer> IDS_NOT_CHECK;

    static {
        IDS_NOT_CHECK = new ArrayList<Integer>() {{
            add(R.string.email);
            add(R.string.action_share_to_wiz_group);
            add(R.string.action_share_copy_inner_link);
            add(R.string.action_share_copy_link);
        }};
    }

    /**
     * True only for a personal knowledge base that has at least one group in which the user is an
     * author. Any other knowledge base, or an empty group list, gives false.
     */
    static boolean canShareWizGroup(WizDatabase db) {
        boolean canShareWizGroup = false;
        // 只有个人库，才分享到好友或者群组
        if (!db.isPersonalKb()) {
            return canShareWizGroup;
        }

        ArrayList<WizObject.WizKb> groups = db.getAllGroups();
        if (WizMisc.isEmptyArray(groups)) {
            return canShareWizGroup;
        }

        for (WizObject.WizKb group : groups) {
            if (group.isAuthor()) {
                canShareWizGroup = true;
                break;
            }
        }

        return canShareWizGroup;
    }

    static List<ResolveInfo> getShareLinkAppList
            (Context context) {
        HashSet<String> permissions = getPermisson(context);
        String intentType = "text/*";
        List<ResolveInfo> resolveInfos =
                getResolveInfosByType(context, intentType);

        Map<String, ResolveInfo> resolveInfoRecord = new HashMap<>();
        List<ResolveInfo> list = new ArrayList<>();
        for (ResolveInfo info : resolveInfos) {
            String packageName = info.activityInfo.packageName;
            if (TextUtils.equals(context.getPackageName(), packageName)
                    || TextUtils.equals("com.tencent.mm", packageName)
                    || TextUtils.equals("com.sina.weibo", packageName)) {
                // 排除自身以及微信、微博
                continue;
            } else {
                String permission = info.activityInfo.permission;
                // ActivityInfo.permission 具有权限的Activity，分享时不会执行
                if (!TextUtils.isEmpty(permission)) {
                    if (!permissions.contains(permission)) {
                        continue;
                    }
                }
            }

            // Keyed by activity class name, so saved preferences match any package that has an
            // activity with that name.
            resolveInfoRecord.put(info.activityInfo.name, info);
            list.add(info);
        }

        ArrayList<String> frequentlyUsedApps =
                WizUserPreferences.getAccountShareLinkAppAppActivityInfoName(
                        context, WizAccountSettings.getUserId(context));
        if (!WizMisc.isEmptyArray(frequentlyUsedApps)) {
            for (int i = frequentlyUsedApps.size() - 1; i >= 0; i--) {
                String activityInfoName = frequentlyUsedApps.get(i);
                if (!TextUtils.isEmpty(activityInfoName)) {
                    if (resolveInfoRecord.containsKey(activityInfoName)) {
                        ResolveInfo resolveInfo
                                = resolveInfoRecord.get(activityInfoName);
                        // Removing before inserting moves the entry, so it never appears twice.
                        // Walking the saved names backwards leaves the first saved name at index
                        // 0.
                        list.remove(resolveInfo);
                        list.add(0, resolveInfo);
                    }
                }
            }

        }

        return list;
    }


    /**
     * Each call queries the package manager again and returns a fresh list, which callers then
     * change in place.
     */
    private static List<ResolveInfo> getResolveInfosByType
            (Context context, String intentType) {
        final PackageManager pm = context.getPackageManager();
        final Intent send = new Intent(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.setType(intentType);
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(send, 0);
        Collections.sort(resolveInfos,
                new ResolveInfo.DisplayNameComparator(pm));
        return resolveInfos;
    }

    /**
     * Returns the permissions this app requests. An unknown package or an app that requests none
     * gives an empty set, so every permission-protected activity is then dropped.
     */
    private static HashSet<String> getPermisson(Context context) {
        String[] permission;
        try {
            permission = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            permission = null;
        }
        if (permission == null) {
            return new HashSet<>();
        }
        return WizMisc.array2HashSet(permission);
    }

    public static void copyDocumentInnerLink(WizObject.WizDocument doc, WizDatabase database, Activity activity) {
        ClipboardManager cm = (ClipboardManager) activity
                .getSystemService(Context.CLIPBOARD_SERVICE);
        StringBuilder sb = new StringBuilder();
        sb.append("<a href=\"wiz://open_document?guid=").append(doc.guid).append("&amp;kbguid=");
        // For a personal knowledge base kbguid is left empty and private_kbguid carries the user's
        // personal KB guid; for any other base kbguid gets that base's guid.
        if (database.isPersonalKb()) {
            sb.append("&amp;private_kbguid=")
                    .append(database.getUserInfo().personalKbGuid);
        } else {
            sb.append(database.getKbGuid());
        }
        sb.append("\">")
                .append(doc.title)
                .append("</a>");
        String result = sb.toString();
        // The same HTML string is used as the clip label, the plain text and the HTML text.
        ClipData clipData = ClipData.newHtmlText(result, result, result);
        cm.setPrimaryClip(clipData);

        String userId = WizAccountSettings.getUserId(activity);
        // The first copy for a user shows an explanatory dialog and records that it was shown;
        // every later copy only shows a toast.
        if (WizUserPreferences.hasShowShareCopyInnerLinkTip(activity, userId)) {
            ToastUtil.showShortToast(activity, R.string.share_inner_link_copied);
        } else {
            WizDialogHelper.showCopyInnerLinkDialog(activity);
            WizUserPreferences.setShowShareCopyInnerLinkTip(activity, userId);
        }
    }

    /**
     * Checks run in a fixed order: anonymous account, encrypted document, exempt share ids, phone
     * verification, then VIP for personal bases, or paid business and super permission for
     * business bases. Example: copying a link from a group note passes after only the first two
     * checks.
     */
    public static boolean checkCanShare(final Activity activity
            , WizDatabase db, WizObject.WizDocument document, int resId) {
        // Opened without a knowledge-base guid to reach the user's own database, which holds the
        // user info and business records used below.
        WizDatabase personalDB = WizDatabase.getDb(activity, db.getUserId(), null);
        // 游客无法分享
        if (db.isAnonymous()) {
            ToastUtil.showLongToast(activity, R.string.share_link_no_account_tips);
            return false;
        }

        // 加密文档无法分享
        if (document.isEncrypted(activity, db.getUserId())) {
            ToastUtil.showLongToast(activity, R.string.share_link_encrypted_note_cannot_share_tips);
            return false;
        }

        // 这些分享方式无需后续检查
        if (IDS_NOT_CHECK.contains(resId)) {
            return true;
        }

        // 未验证手机的
        if (!personalDB.getUserInfo().isMobileVerified()) {
            // The first button only dismisses the dialog; the second opens the phone-verification
            // screen. Either way sharing is refused for this attempt.
            WizDialogHelper.showTwoOkCancelWizDialog(activity, R.string.verify_message, new WizDialogHelper.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    di.cancel();
                }
            }, new WizDialogHelper.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    ModifyMobileActivity.start(activity);
                    di.cancel();
                }
            });
            return false;
        }

        // 如果是个人库分享，vip才能分享
        if (db.isPersonalKb()) {
            if (db.isVip()) {
                return true;
            } else {
                WizDialogHelper.showVipDialog(activity, R.string.share_link_upgrade_vip_tips);
                return false;
            }
        }

        // 如果是企业库分享，需要该企业为付费企业，并且具有分享权限
        WizObject.WizKb currentKb = db.getKb();
        // Business info is looked up by the knowledge base's business guid. A missing entry counts
        // the same as an unpaid business.
        WizObject.BizInfo currentBizInfo = personalDB.getAllBizInfos().get(currentKb.bizGuid);
        if (currentBizInfo == null || !currentBizInfo.isPayedBiz()) {
            ToastUtil.showLongToast(activity, R.string.only_payed_biz_can_share);
            return false;
        }

        if (!currentKb.isSuper()) {
            ToastUtil.showLongToast(activity, R.string.permission_deny_can_not_share);
            return false;
        }

        return true;
    }

    // ---- The older note screen (ViewNoteDetailsBaseFragment)

    public static boolean hasPermissionToShare(WizDatabase db, Activity activity, boolean isShareCopyLink) {
        // Same account and VIP rules as checkCanShare, but without the encrypted-document, phone
        // and paid-business checks, and the non-personal case needs only super permission.
        if (db.isAnonymous()) {
            ToastUtil.showLongToast(activity, R.string.share_link_no_account_tips);
            return false;
        }
        if (db.isPersonalKb()) {
            if (db.isVip()) {
                return true;
            }
            WizDialogHelper.showVipDialog(activity, R.string.share_link_upgrade_vip_tips);
            return false;
        }
        if (!db.getKb().isSuper()) {
            ToastUtil.showLongToast(activity, R.string.permission_deny_can_not_share);
            return false;
        }
        return true;
    }

	// ---- share menu of the older viewer (moved from the second copy sdk/ShareNoteUtil)

	private static String ACTIVITYINFONAME_TENCENTFRIEND = "com.tencent.mm.ui.tools.ShareImgUI";
	private static String ACTIVITYINFONAME_TENCENTFRIENDS = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
	private static String ACTIVITYINFONAME_TENCENTQZONE = "com.qzone.ui.operation.QZonePublishMoodActivity";
	private static String ACTIVITYINFONAME_TENCENTWBLOG = "com.tencent.WBlog.intentproxy.TencentWeiboIntent";

	// 新浪微博
	private static String ACTIVITYINFONAME_SINAWBLOG = "com.sina.weibo.EditActivity";
	private static String ACTIVITYINFONAME_SINASHARE2WBLOG = "com.weico.sinaweibo.activity.DisposeNewBlogImageActivity";
	
	// 人人
	private static String ACTIVITYINFONAME_RENREN = "com.renren.mobile.android.publisher.UploadPhotoEffect";
	
	// 豆瓣
	private static String ACTIVITYINFONAME_DOUBAN = "com.douban.shuo.app.Post";
	
	//Twitter
	private static String ACTIVITYINFONAME_TWITTER = "com.twitter.android.PostActivity";
	
	//FACEBOOK
	private static String ACTIVITYINFONAME_FACEBOOK = "com.facebook.katana.activity.composer.ImplicitShareIntentHandler";

	//Fuubo
	private static String ACTIVITYINFONAME_FUUBO = "me.imid.fuubo.ui.WeiboEditorActivity";
	
	/**
	 * VIP users never get the log. For everyone else it is true only when the chosen activity is
	 * one of the listed names.
	 */
	public static boolean addWizLog(Context context,String urerId, ResolveInfo resolveInfo){
		boolean isAddWizLog = true;
		WizDatabase db = WizDatabase.getDb(context, urerId, "");
		// The user type enum's name is compared to "vip" ignoring case.
		String userType = db.getUserType().name();
		if (!TextUtils.isEmpty(userType) && userType.equalsIgnoreCase("vip")){
			isAddWizLog = false;
		}
		else{
			// The set is rebuilt on each call from the eleven activity-name constants above.
			HashSet<String> nameSet = new HashSet<String>();
			nameSet.add(ACTIVITYINFONAME_TENCENTFRIEND);
			nameSet.add(ACTIVITYINFONAME_TENCENTFRIENDS);
			nameSet.add(ACTIVITYINFONAME_TENCENTQZONE);
			nameSet.add(ACTIVITYINFONAME_TENCENTWBLOG);
			nameSet.add(ACTIVITYINFONAME_SINAWBLOG);
			nameSet.add(ACTIVITYINFONAME_SINASHARE2WBLOG);
			nameSet.add(ACTIVITYINFONAME_RENREN);
			nameSet.add( ACTIVITYINFONAME_DOUBAN);
			nameSet.add(ACTIVITYINFONAME_TWITTER);
			nameSet.add(ACTIVITYINFONAME_FACEBOOK);
			nameSet.add(ACTIVITYINFONAME_FUUBO);
			String resolveInfoName = resolveInfo.activityInfo.name;
			isAddWizLog = nameSet.contains(resolveInfoName);
		}

		return isAddWizLog;
	}

	/**
	 * Matches only by activity class name against a fresh query for the given MIME type, so a
	 * package name is not compared.
	 */
	private static boolean appCanReceiveShareContentByType(Context context, String activityInfoName, String type){
		List<ResolveInfo> ahareAppsResolveInfo = getResolveInfosByType(context, type);

		for(ResolveInfo resolveInfo : ahareAppsResolveInfo){
			if (TextUtils.equals(activityInfoName, resolveInfo.activityInfo.name))
				return true;
		}
		return false;
	}

	private static boolean appCanReceiveText(Context context, String activityInfoName){
		return appCanReceiveShareContentByType(context, activityInfoName, "text/*");
	}

	private static boolean appCanReceiveImage(Context context, String activityInfoName){
		return appCanReceiveShareContentByType(context, activityInfoName, "image/*");
	}

	/**
	 * Email sharing is offered to any user id that WizDatabase does not treat as anonymous.
	 */
	private static boolean canSendEmail2Friend(Context context) {
		return !WizDatabase.isAnonymousUserId(WizAccountSettings.getUserId(context));
	}

	private static List<ResolveInfo> initShareAppList(Context context) {
		HashSet<String> permissions = getPermisson(context);
		// Image targets are used here because the share menu may fall back to sending a screen
		// capture.
		List<ResolveInfo> ahareAppsResolveInfo = getResolveInfosByType(context, "image/*");

		HashMap<String, ResolveInfo> appList = new HashMap<String,ResolveInfo>();

		// Keyed by activity name, so if two packages use the same activity name, the later entry
		// wins. Entries needing a permission this app does not request are left out of the map and
		// removed from the returned list.
		for (ResolveInfo resolveInfo : new ArrayList<ResolveInfo>(ahareAppsResolveInfo)){
			String permission = resolveInfo.activityInfo.permission;
			if (!TextUtils.isEmpty(permission) && !permissions.contains(permission)) {
				// The loop walks a copy, so removing from the original here does not disturb the
				// iteration.
				ahareAppsResolveInfo.remove(resolveInfo);
				continue;
			}
			appList.put(resolveInfo.activityInfo.name, resolveInfo);
		}

		// Saved names are walked from last to first and each hit is moved to the front, so the
		// saved order ends up at the top. Example: saved [A, B], list [X, A, Y, B]; B first gives
		// [B, X, A, Y], then A gives [A, B, X, Y].
		ArrayList<String> accountShareAppAppActivityInfoName = WizSystemSettings.getAccountShareAppAppActivityInfoName(context);

		// Unlike getShareLinkAppList, the saved names come from WizSystemSettings without a user
		// id argument.
		if (!WizMisc.isEmptyArray(accountShareAppAppActivityInfoName)){
			for(int i = accountShareAppAppActivityInfoName.size() - 1; i >= 0; i--){
				String shareAppAppActivityInfoName = accountShareAppAppActivityInfoName.get(i);
				if (appList.containsKey(shareAppAppActivityInfoName)){
					ResolveInfo resolveInfo = appList.get(shareAppAppActivityInfoName);
					ahareAppsResolveInfo.remove(resolveInfo);
					ahareAppsResolveInfo.add(0, resolveInfo);
				}
			}
		}

		return ahareAppsResolveInfo;
	}

	public static void addShareMenu(final Context context, final WizDatabase db, SubMenu subMenu, final OnShareMenuListenter shareListenter, boolean showAllShareApps) {
		if (subMenu == null)
			return;

		// Cleared first so repeated calls rebuild the menu rather than append to it.
		subMenu.clear();

		//初始化
		PackageManager packageManager = context.getPackageManager();
		// Offered only from a personal knowledge base, and only when the user is an author in at
		// least one group.
		if (canShareWizGroup(db)){
			// The item id is the string resource id, so menu-selection handlers can recognise the
			// group entry by R.string.action_share_to_wiz_group.
			subMenu.add(R.string.action_share_view,R.string.action_share_to_wiz_group, 0, R.string.action_share_to_wiz_group).setIcon(context.getApplicationInfo().loadIcon(packageManager));
		}

		if (canSendEmail2Friend(context)){
			subMenu.add(R.string.action_share_view,R.string.action_share_note2friend_by_email, 0, R.string.action_share_note2friend_by_email).setIcon(R.drawable.icon_send_email_2_friend);
		}

		List<ResolveInfo> ahareAppsResolveInfo = initShareAppList(context);
		if (!WizMisc.isEmptyArray(ahareAppsResolveInfo)){
			int count = ahareAppsResolveInfo.size();
			for (int i = 0; i < count; i++){
				final ResolveInfo resolveInfo = ahareAppsResolveInfo.get(i);
				String packageName = resolveInfo.activityInfo.packageName;

				//不打开包名为自己的应用
				if (TextUtils.equals(context.getPackageName(), packageName))
					continue;

				// App entries get no group or item id; their click goes to shareListenter with the
				// ResolveInfo.
				subMenu.add(resolveInfo.loadLabel(packageManager)).setIcon(resolveInfo.loadIcon(packageManager)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						shareListenter.onClickShareMenu(resolveInfo);
						// Returning false leaves the click unconsumed, so the regular
						// menu-selection handlers also receive it.
						return false;
					}
				});

				// Index i still counts skipped entries of this package, so at most indexes 0 to 3
				// are shown: four apps, or fewer if this app was one of them.
				if (!showAllShareApps)
					if (i >= 3)
						break;

			}

			// count includes this app's own entries, so "show all" can appear even when every
			// remaining app is already listed.
			if (count > 4) {
				if (!showAllShareApps) {
					SubMenu allSharesubMenu = subMenu.addSubMenu(R.string.action_share_view, R.string.action_show_all, 0,
							R.string.action_show_all);
					allSharesubMenu.getItem().setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS
									| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				}
			}
		}


	}

	/**
	 * The list form of addShareMenu: same order of entries, same four-app cap and same show-all
	 * rule. Fixed entries carry string-resource ids, app entries carry their ResolveInfo, and the
	 * show-all entry is a ShareShowAllItem.
	 */
	public static List<ShareItem> getShareMenuListData(Context context, WizDatabase db, boolean showAllShareApps) {
		ArrayList<ShareItem> list = new ArrayList<ShareItem>();

		PackageManager packageManager = context.getPackageManager();
		ShareItem shareItem;
		if (canShareWizGroup(db)){
			shareItem = new ShareItem(context.getApplicationInfo().loadIcon(packageManager), context.getString(R.string.action_share_to_wiz_group));
			shareItem.setId(R.string.action_share_to_wiz_group);
			list.add(shareItem);
		}

		if (canSendEmail2Friend(context)){
			shareItem = new ShareItem(R.drawable.icon_send_email_2_friend,R.string.action_share_note2friend_by_email);
			shareItem.setId(R.string.action_share_note2friend_by_email);
			list.add(shareItem);
		}

		List<ResolveInfo> ahareAppsResolveInfo = initShareAppList(context);
		if (!WizMisc.isEmptyArray(ahareAppsResolveInfo)){
			int count = ahareAppsResolveInfo.size();
			for (int i = 0; i < count; i++){
				ResolveInfo resolveInfo = ahareAppsResolveInfo.get(i);
				String packageName = resolveInfo.activityInfo.packageName;

				//不打开包名为自己的应用
				if (TextUtils.equals(context.getPackageName(), packageName))
					continue;

				shareItem = new ShareItem(resolveInfo.loadIcon(packageManager),resolveInfo.loadLabel(packageManager).toString());
				shareItem.setResolveInfo(resolveInfo);
				list.add(shareItem);
				if (!showAllShareApps)
					if (i >= 3)
						break;

			}

			if (count > 4){
				if (!showAllShareApps){
					shareItem = new ShareShowAllItem(context.getString(R.string.action_show_all));
					list.add(shareItem);
				}
			}
		}

		return list;
	}


	/**
	 * Built either from resource ids, resolved on first use, or from a ready icon and name.
	 */
	public static class ShareItem {
		private Drawable mIcon;
		private String mName;
		private int mIconId;
		private int mNameId;
		private ResolveInfo mResolveInfo;
		/**
		 * -1 means no fixed id; app entries keep it and carry a ResolveInfo instead.
		 */
		private int mId = -1;

		public ShareItem(int iconId, int nameId) {
			mIconId = iconId;
			mNameId = nameId;
		}

		public ShareItem(Drawable icon, String name) {
			mIcon = icon;
			mName = name;
		}

		/**
		 * Loaded lazily and cached; an id of 0 means no icon, and null is returned.
		 */
		public Drawable getIcon(Context context){
			if (mIcon == null){
				if (mIconId == 0)
					return null;
				mIcon = context.getResources().getDrawable(mIconId);
			}
			return mIcon;
		}

		/**
		 * Cached like getIcon; a name id of 0 with no name given returns null.
		 */
		public String getName(Context context){
			if (mName == null){
				if (mNameId == 0)
					return null;
				mName = context.getString(mNameId);
			}
			return mName;
		}

		public void setResolveInfo(ResolveInfo resolveInfo){
			mResolveInfo = resolveInfo;
		}

		public ResolveInfo getResolveInfo(){
			return mResolveInfo;
		}

		public void setId(int id){
			mId = id;
		}

		public int getId(){
			return mId;
		}
	}

	public static class ShareShowAllItem extends ShareItem{
		/**
		 * Shadows the base class's mName, so the base field stays null and only the no-argument
		 * getName returns this text.
		 */
		private String mName;
		public ShareShowAllItem(String name) {
			// Both ids are 0, so getIcon returns null, and the inherited getName(Context) returns
			// null too. Callers must use the no-argument getName.
			super(0,0);
			mName = name;
		}

		public String getName(){
			return mName;
		}

	}

	public static interface OnShareMenuListenter{
		public void onClickShareMenu(ResolveInfo resolveInfo);
	}


	public static void onShareDocumentForImage(Context context, String title, String screenCapturePath, ResolveInfo resolveInfo) {
		//保存sharClass
		WizSystemSettings.addAccountShareAppActivityInfoName(context, resolveInfo);

		String ShareSuffer = context.getString(R.string.shareSuffix);
		// The subject reads "#suffix#" and "#title#" on two lines, while the title extra carries
		// the suffix alone.
		String SharelContent = "#" + ShareSuffer + "#\n" + "#" + title + "#";

		Intent baseShareIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The capture is passed as a file Uri from the given path, typed image/jpeg.
		baseShareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(screenCapturePath)));
		baseShareIntent.setType("image/jpeg");
		baseShareIntent.putExtra(android.content.Intent.EXTRA_TITLE, context.getString(R.string.shareSuffix));
		baseShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, SharelContent);
		ActivityInfo activity = resolveInfo.activityInfo;
		// Explicit component: only the chosen activity receives the intent, and no chooser is
		// shown.
		baseShareIntent.setClassName(activity.packageName, activity.name);
		context.startActivity(baseShareIntent);
	}

	/**
	 * Sends the title as the subject and the prepared body as EXTRA_TEXT to the chosen activity by
	 * explicit class name.
	 */
	public static void onShareDocumentForText(Context context, String title, String content, ResolveInfo resolveInfo) {
		Intent baseShareIntent = new Intent(android.content.Intent.ACTION_SEND);
		baseShareIntent.setType("text/plain");
		baseShareIntent.putExtra(android.content.Intent.EXTRA_TITLE, context.getString(R.string.shareSuffix));
		baseShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
		baseShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);

		ActivityInfo activity = resolveInfo.activityInfo;
		baseShareIntent.setClassName(activity.packageName, activity.name);
		context.startActivity(baseShareIntent);
	}

	/**
	 * onBeforeShare calls exactly one of these two methods for each share.
	 */
	public static interface onShareNote{
		public void onShareForScreenCapture(String title);
		public void onShareForText(String title, String body);
	}

	public static void onBeforeShare(Context context,String title,String textContent,boolean hasAttachments, ResolveInfo resolveInfo, onShareNote shareNote){
		// Attachments always go as a screen capture, since text alone cannot carry them.
		if (hasAttachments){
			//截屏的方式可以简单的分享图片, 文字, *语音
			shareNote.onShareForScreenCapture(title);
		}
		else {
			String activityInfoName = resolveInfo.activityInfo.name;
			if (!appCanReceiveText(context, activityInfoName)){
				shareNote.onShareForScreenCapture(title);
			}
			else{
				// Layout is "#suffix#\n<title>\ntrimmed text". With a 4-character suffix and a
				// 10-character title, the header takes 20 characters, leaving 120 for the body
				// under the 140 limit.
				String ShareSuffer = context.getString(R.string.shareSuffix);
				String ShareContent = "#" + ShareSuffer + "#\n";
				ShareContent += "<" + title + ">\n";
				ShareContent += textContent.trim();

				// The 140-character limit applies only to the two activity names compared here;
				// every other text target receives the full content.
				if ( TextUtils.equals(activityInfoName, ACTIVITYINFONAME_SINAWBLOG)
						|| TextUtils.equals(activityInfoName, ACTIVITYINFONAME_SINASHARE2WBLOG ) ){
					// Over the limit, the share falls back to a screen capture instead of cutting
					// the text.
					if (ShareContent.length() > 140/*新浪微博限制*/){
						shareNote.onShareForScreenCapture(title);
					}
					else{
						shareNote.onShareForText(title, ShareContent);
					}
				}
				else {
					shareNote.onShareForText(title, ShareContent);
				}
			}
		}
	}
}
