package cn.lormeza.note.sdk;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import cn.lormeza.note.ModifyMobileActivity;
import cn.lormeza.note.R;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizUserPreferences;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ShareNoteHelper {

    private static List<Integer> IDS_NOT_CHECK;

    static {
        IDS_NOT_CHECK = new ArrayList<Integer>() {{
            add(R.string.email);
            add(R.string.action_share_to_wiz_group);
            add(R.string.action_share_copy_inner_link);
            add(R.string.action_share_copy_link);
        }};
    }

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
                        list.remove(resolveInfo);
                        list.add(0, resolveInfo);
                    }
                }
            }

        }

        return list;
    }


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
        ClipData clipData = ClipData.newHtmlText(result, result, result);
        cm.setPrimaryClip(clipData);

        String userId = WizAccountSettings.getUserId(activity);
        if (WizUserPreferences.hasShowShareCopyInnerLinkTip(activity, userId)) {
            ToastUtil.showShortToast(activity, R.string.share_inner_link_copied);
        } else {
            WizDialogHelper.showCopyInnerLinkDialog(activity);
            WizUserPreferences.setShowShareCopyInnerLinkTip(activity, userId);
        }
    }

    public static boolean checkCanShare(final Activity activity
            , WizDatabase db, WizObject.WizDocument document, int resId) {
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
        WizObject.BizInfo currentBizInfo = (WizObject.BizInfo) personalDB.getAllBizInfos().get(currentKb.bizGuid);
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
}
