/*
 * Builds share payloads from one shared set of message fields and sends them to a WeChat chat,
 * WeChat Moments or Weibo. It also builds the bottom-sheet menus that let the user pick a share
 * target. A caller wraps an Activity, fills the message through the chained message* setters, then
 * calls one share* method. Image and thumbnail URLs are turned into a local file and a thumbnail
 * bitmap on a background action, so share methods see them only once that action has finished. The
 * static sheet builders use no instance state: they pass the tapped item's id, plus a ResolveInfo
 * for system-app items, to a ShareItemClickListener and then cancel the dialog.
 */
package cn.lormeza.note.sdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import cn.lormeza.note.R;
import cn.lormeza.note.WizApplication;
import cn.lormeza.note.ui.WizLoading;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizSDK;
import cn.lormeza.sdk.api.WizStorageManager;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.util.DeviceUtil;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.HttpUtil;
import cn.lormeza.sdk.util.ImageUtil;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.UnitUtil;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.LogUtil;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ShareUtil {
    /**
     * Used for toasts, the loading indicator, reaching the application's WeChat API and as the
     * Weibo request context.
     */
    private Activity activity;
    /**
     * Last thumbnail source given; after background resolution it holds the local path the
     * thumbnail was read from, which has been deleted by then.
     */
    private String   thumbUrl;
    /**
     * Last image URL given to messageImgUrl; the path actually shared lives in
     * shareMessage.imgPath.
     */
    private String   imgUrl;

    public ShareUtil(Activity activity) {
        this.activity = activity;
    }

    /**
     * Resolves an image and/or thumbnail URL into shareMessage on a background action, with a
     * loading indicator while it runs. An empty argument skips that half, which is how
     * messageImgUrl and messageThumbUrl each resolve only their own field. On failure the stack
     * trace is printed, the indicator dismissed and a share-failed toast shown, leaving the field
     * unchanged.
     */
    private void initUrl(final String imgUrl, final String thumbUrl) {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
            @Override
            public Object work(
                WizAsyncAction.WizAsyncActionThread thread, Object arg) throws Exception {
                WizLoading.showLoading(activity, R.string.share_query_exists_share);
                if (!TextUtils.isEmpty(imgUrl)) {
                    shareMessage.imgPath = getImagePath(imgUrl);
                }
                if (!TextUtils.isEmpty(thumbUrl)) {
                    shareMessage.thumbBitmap = getThumbBitmap(thumbUrl);
                }
                return null;
            }

            private Bitmap getThumbBitmap(String url) throws IOException {
                // Only strings starting with "http" are downloaded; any other value is used as a
                // local file path as it is.
                String srcPath = url.startsWith("http") ? downloadBitmap(url) : url;
                ShareUtil.this.thumbUrl = srcPath;
                // Scaled with 200 as the size argument, the same bound messageThumb passes to
                // getResizeBitmap.
                Bitmap tb = ImageUtil.zoomBitmap(WizSDK.getApplicationContext(), srcPath, 200);
                // The source file is deleted once the bitmap is in memory, whether it is a
                // downloaded temp file or a caller-supplied local path.
                FileUtil.deleteFileOrDirectoryQuietly(new File(srcPath));
                return tb;
            }

            // Unlike the thumbnail source, the image file is kept, because the WeChat and Weibo
            // image objects refer to it by path.
            private String getImagePath(String url) throws IOException {
                return url.startsWith("http") ? downloadBitmap(url) : url;
            }

            private String downloadBitmap(String url) throws IOException {
                // Each download is written to a path from WizStorageManager.getTempImageFile, and
                // that path is returned as the local source.
                String tempImage = WizStorageManager.getTempImageFile(WizSDK.getApplicationContext());
                HttpUtil.download(url, new File(tempImage), null);
                return tempImage;
            }

            @Override
            public void onEnd(Object arg, Object result) {
                // Runs after work completes and dismisses the indicator shown at its start.
                WizLoading.dismissLoading();
            }

            @Override
            public void onException(Object arg, Exception e) {
                e.printStackTrace();
                WizLoading.dismissLoading();
                ToastUtil.showShortToast(activity, R.string.prompt_fail_to_share);
            }
        });
    }

    /**
     * App key passed to WeiboShareSDK.createWeiboAPI on every Weibo share.
     */
    private static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";

    /**
     * Everything the share methods read. The setters write it and the builders copy from it, so
     * one instance can share the same content to several targets.
     */
    private ShareMessage shareMessage = new ShareMessage();

    /**
     * Sends plain text to a WeChat chat; returns false when WeChat is not installed, otherwise the
     * result of sendReq.
     */
    public boolean shareText2WeChat() {
        return share2WeChat(getShareTextMessage());
    }

    public boolean shareImage2WeChat() {
        // The message is built before clearImageFile runs, so the image path is read first.
        boolean flag = share2WeChat(getShareImageMessage());
        clearImageFile();
        return flag;
    }

    /**
     * Sends a webpage link to a WeChat chat using linkUrl, title, description and thumbnail.
     */
    public boolean shareLink2WeChat() {
        return share2WeChat(getShareLinkMessage());
    }

    public boolean shareText2Moments() {
        return share2Moments(getShareTextMessage());
    }

    /**
     * Same image payload as shareImage2WeChat, sent to the Moments scene instead of a chat.
     */
    public boolean shareImage2Moments() {
        boolean flag = share2Moments(getShareImageMessage());
        clearImageFile();
        return flag;
    }

    public boolean shareLink2Moments() {
        return share2Moments(getShareLinkMessage());
    }

    /**
     * The text body is the description, or the title when the description is empty; e.g. title
     * "Notes" with an empty desc sends the text "Notes".
     */
    private WXMediaMessage getShareTextMessage() {
        WXMediaMessage msg = new WXMediaMessage();
        // Title, description and thumbnail are copied only when present; otherwise those message
        // fields are left unset.
        if (!TextUtils.isEmpty(shareMessage.title)) {
            msg.title = shareMessage.title;
        }
        if (!TextUtils.isEmpty(shareMessage.desc)) {
            msg.description = shareMessage.desc;
        }
        if (shareMessage.thumbBitmap != null) {
            msg.setThumbImage(shareMessage.thumbBitmap);
        }
        WXTextObject textObj = new WXTextObject();
        if (!TextUtils.isEmpty(shareMessage.desc)) {
            textObj.text = shareMessage.desc;
        } else {
            textObj.text = shareMessage.title;
        }
        msg.mediaObject = textObj;
        return msg;
    }

    /**
     * Image payload refers to the resolved local image file instead of carrying text.
     */
    private WXMediaMessage getShareImageMessage() {
        WXMediaMessage msg = new WXMediaMessage();
        if (!TextUtils.isEmpty(shareMessage.title)) {
            msg.title = shareMessage.title;
        }
        if (!TextUtils.isEmpty(shareMessage.desc)) {
            msg.description = shareMessage.desc;
        }
        if (shareMessage.thumbBitmap != null) {
            // Image messages carry the thumbnail as encoded bytes capped near 32,000 bytes through
            // bmpToByteArray, rather than through setThumbImage as the text and link messages do.
            msg.thumbData = bmpToByteArray(shareMessage.thumbBitmap, 32 * 1000);
        }
        WXImageObject imageObj = new WXImageObject();
        // The image is referenced by local path, so initUrl must have resolved
        // shareMessage.imgPath; while it is null the image object has no path.
        imageObj.imagePath = shareMessage.imgPath;
        msg.mediaObject = imageObj;
        return msg;
    }

    private void clearImageFile() {
    }

    /**
     * 返回指定大小限制的 byte 数组
     * 
     * @param bmp 图片
     * @param needSize 图片大小限制
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final int needSize) {
        // Tries lossless PNG first; only when that exceeds needSize does the loop re-encode as
        // JPEG at falling quality.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        int options = 100;
        // Qualities tried are 100, 90, …, 20; after the 20 attempt options becomes 10 and the loop
        // breaks, so the result can still exceed needSize. E.g. with needSize 32,000, if JPEG 100
        // gives 35,000 bytes and JPEG 90 gives 30,000, the loop stops and returns the 90 encoding.
        while (output.toByteArray().length > needSize) {
            if (options == 10) {
                break;
            }
            // Reset so each attempt's bytes replace the previous encoding instead of being
            // appended to it.
            output.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, options, output);
            options -= 10;
        }
        return output.toByteArray();
    }

    private WXMediaMessage getShareLinkMessage() {
        WXMediaMessage msg = new WXMediaMessage();
        if (!TextUtils.isEmpty(shareMessage.title)) {
            msg.title = shareMessage.title;
        }
        if (!TextUtils.isEmpty(shareMessage.desc)) {
            msg.description = shareMessage.desc;
        }
        if (shareMessage.thumbBitmap != null) {
            msg.setThumbImage(shareMessage.thumbBitmap);
        }
        // The link is whatever messageLink last set, or null if it was never called.
        WXWebpageObject webpageObj = new WXWebpageObject(shareMessage.linkUrl);
        msg.mediaObject = webpageObj;
        return msg;
    }

    private boolean share2WeChat(WXMediaMessage msg) {
        // Chat scene; share2Moments differs only in using the timeline scene.
        return shareWeiXin(SendMessageToWX.Req.WXSceneSession, msg);
    }

    private boolean share2Moments(WXMediaMessage msg) {
        return shareWeiXin(SendMessageToWX.Req.WXSceneTimeline, msg);
    }

    /**
     * Takes the IWXAPI held by WizApplication, so the activity's application must be a
     * WizApplication. Shows a toast and returns false when WeChat is not installed; otherwise
     * returns sendReq's result.
     */
    private boolean shareWeiXin(int sence, WXMediaMessage msg) {
        IWXAPI api = ((WizApplication) activity.getApplication()).getWeixinApi();

        if (!api.isWXAppInstalled()) {
            ToastUtil.showShortToast(activity, R.string.wechat_note_installed);
            return false;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds becomes the request's transaction tag.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = sence;
        return api.sendReq(req);
    }

    /**
     * Creates and registers a new Weibo API under WEIBO_APP_KEY on every share and turns off
     * library logging before the install check. A missing Weibo client gives a toast and a false
     * result.
     */
    private boolean share2Weibo(WeiboMultiMessage msg) {
        IWeiboShareAPI weiboShareAPI =
                WeiboShareSDK.createWeiboAPI(activity, WEIBO_APP_KEY);
        weiboShareAPI.registerApp();
        LogUtil.disableLog();
        if (!weiboShareAPI.isWeiboAppInstalled()) {
            ToastUtil.showShortToast(activity, R.string.tip_share_no_weibo_client);
            return false;
        }
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = msg;
        // The request carries this app's package name along with the multi-message.
        request.packageName = activity.getPackageName();
        return weiboShareAPI.sendRequest(activity, request);
    }

    /**
     * Copies desc and title without checks, so nulls pass through; the thumbnail is attached only
     * when set.
     */
    public boolean shareText2Weibo() {
        WeiboMultiMessage msg = new WeiboMultiMessage();
        final TextObject textObject = new TextObject();
        textObject.text = shareMessage.desc;
        textObject.title = shareMessage.title;
        if (shareMessage.thumbBitmap != null) {
            textObject.setThumbImage(shareMessage.thumbBitmap);
        }
        msg.textObject = textObject;

        return share2Weibo(msg);
    }

    /**
     * Sets the image object and, when a description exists, a separate text object. A set link is
     * used for both actionUrl and identify.
     */
    public boolean shareImage2Weibo() {
        WeiboMultiMessage msg = new WeiboMultiMessage();

        final ImageObject obj = new ImageObject();
        if (!TextUtils.isEmpty(shareMessage.title)) {
            obj.title = shareMessage.title;
        }
        if (!TextUtils.isEmpty(shareMessage.desc)) {
            obj.description = shareMessage.desc;
        }
        if (!TextUtils.isEmpty(shareMessage.linkUrl)) {
            obj.actionUrl = shareMessage.linkUrl;
            obj.identify = shareMessage.linkUrl;
        }
        obj.setThumbImage(shareMessage.thumbBitmap);
        obj.imagePath = shareMessage.imgPath;
        msg.imageObject = obj;

        if (!TextUtils.isEmpty(shareMessage.desc)) {
            final TextObject textObject = new TextObject();
            textObject.text = shareMessage.desc;
            msg.textObject = textObject;
        }
        boolean flag = share2Weibo(msg);
        clearImageFile();
        return flag;
    }

    /**
     * Builds a webpage object from the same fields; a non-empty desc is also attached as a text
     * object.
     */
    public boolean shareLink2Weibo() {
        WeiboMultiMessage msg = new WeiboMultiMessage();

        WebpageObject webObj = new WebpageObject();
        if (!TextUtils.isEmpty(shareMessage.title)) {
            webObj.title = shareMessage.title;
        }
        if (!TextUtils.isEmpty(shareMessage.desc)) {
            webObj.description = shareMessage.desc;
        }
        if (!TextUtils.isEmpty(shareMessage.linkUrl)) {
            webObj.actionUrl = shareMessage.linkUrl;
            webObj.identify = shareMessage.linkUrl;
        }
        if (shareMessage.thumbBitmap != null) {
            webObj.setThumbImage(shareMessage.thumbBitmap);
        }
        msg.mediaObject = webObj;

        if (!TextUtils.isEmpty(shareMessage.desc)) {
            final TextObject textObject = new TextObject();
            textObject.text = shareMessage.desc;
            msg.textObject = textObject;
        }
        return share2Weibo(msg);
    }

    /**
     * Chained setters; each returns this, so calls can be strung together before a share call.
     */
    public ShareUtil messageTitle(String title) {
        shareMessage.title = title;
        return this;
    }

    public ShareUtil messageDesc(String desc) {
        shareMessage.desc = desc;
        return this;
    }

    public ShareUtil messageLink(String link) {
        shareMessage.linkUrl = link;
        return this;
    }

    /**
     * Starts background resolution for the image only; passing an empty string skips the thumbnail
     * half.
     */
    public ShareUtil messageImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
        initUrl(imgUrl, "");
        return this;
    }

    public ShareUtil messageThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
        initUrl("", thumbUrl);
        return this;
    }

    /**
     * Scales a supplied bitmap right away so its longer side is at most 200 px; a null bitmap
     * leaves any earlier thumbnail in place.
     */
    public ShareUtil messageThumb(Bitmap thumbBitmap) {
        if (thumbBitmap != null) {
            shareMessage.thumbBitmap = getResizeBitmap(thumbBitmap, 200);
        }
        return this;
    }

    /**
     * Keeps the aspect ratio: 800x400 with size 200 gives rate 4 and 200x100, and a bitmap already
     * within 200 keeps its dimensions. Integer truncation can drop a fraction, e.g. 300x199 gives
     * rate 1.5 and 200x132.
     */
    private Bitmap getResizeBitmap(Bitmap bmp, float size) {
        int origW = bmp.getWidth();
        int origH = bmp.getHeight();
        if (Math.max(origW, origH) > size) {
            float rate = Math.max(origW, origH) / size;
            origW = (int) (origW / rate);
            origH = (int) (origH / rate);
        }
        return ImageUtil.resizeBitmap(bmp, origW, origH);
    }

    /**
     * Receives the tapped item's id and, only for items built from system apps, its ResolveInfo;
     * otherwise null.
     */
    public interface ShareItemClickListener {
        void onShareItemClick(int id, ResolveInfo info);
    }

    /**
     * Three-item grid sheet whose item ids are the label string resource ids, so a listener
     * compares the id with R.string.action_share_to_weibo and the like.
     */
    public static void showCommonSocialShareSheet(final Activity activity, final ShareItemClickListener listener) {
        SheetBuilder sheetBuilder = new SheetBuilder(activity);
        sheetBuilder.item(R.string.action_share_to_weibo, R.drawable.icon_share_weibo, R.string.action_share_to_weibo)
                .item(R.string.action_share_to_wechat, R.drawable.icon_share_wechat, R.string.action_share_to_wechat)
                .item(R.string.action_share_to_moments, R.drawable.icon_share_moments, R.string.action_share_to_moments)
                .listener(listener).create().show();
    }

    /**
     * 非加密群信息的情况下，只包含分享笔记的系统组件
     */
    public static void showSystemShareDocumentSheet(final WizDatabase mAppContext, final Activity activity, final ShareItemClickListener listener) {
        // When getKb().isEncrypt() is true, a toast is shown and no sheet opens.
        if (mAppContext.getKb().isEncrypt()) {
            ToastUtil.showShortToast(activity, R.string.tip_encrypt_group_can_not_share);
            return;
        }
        SheetBuilder sheetBuilder = new SheetBuilder(activity);
        sheetBuilder.title(R.string.action_share);
        // 系统分享
        List<ResolveInfo> infos = ShareNoteHelper.getShareLinkAppList(activity);
        // Each app becomes a grid item whose id maps back to its ResolveInfo for the click
        // callback.
        sheetBuilder.resolveInfos(infos);
        sheetBuilder.listener(listener).create().show();
    }

    /**
     * Builds the note share sheet by hand: a title, a horizontally scrolling row of share targets,
     * a second title, and a scrolling row with the PDF and image save actions. Each item's id is
     * its label string resource, and every tap passes a null ResolveInfo.
     */
    public static void showShareDocumentSheet(final WizDatabase mAppContext, final Activity activity, final ShareItemClickListener listener) {
        if (mAppContext.getKb().isEncrypt()) {
            ToastUtil.showShortToast(activity, R.string.tip_encrypt_group_can_not_share);
            return;
        }
        // Base spacing in dp; doubled to 16 dp for the title margins and the save row's bottom
        // margin.
        int space = 8;

        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(activity);
        mBottomSheetDialog.setCancelable(false);
        mBottomSheetDialog.setCanceledOnTouchOutside(true);


        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);

        final int spaceDip = UnitUtil.dip2px(activity, space);
        // These three params objects are shared by every item view; each item is 56 dp wide with a
        // 36 dp icon.
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(UnitUtil.dip2px(activity, 36), UnitUtil.dip2px(activity, 36));
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(UnitUtil.dip2px(activity, 56), ViewGroup.LayoutParams.WRAP_CONTENT);


        HorizontalScrollView itemContainer = new HorizontalScrollView(activity);
        itemContainer.setHorizontalScrollBarEnabled(false);

        LinearLayout itemLayout = new LinearLayout(activity);
        itemLayout.setOrientation(LinearLayout.HORIZONTAL);

        // An 8 dp spacer goes between neighbouring items and at the row ends.
        itemLayout.addView(getPlaceholder(activity));
        // 微博
        itemLayout.addView(getItemView(activity, R.string.action_share_to_weibo,
                R.drawable.ic_share_weibo, R.string.action_share_to_weibo,
                listener, mBottomSheetDialog,
                imageParams, textParams, viewParams));

        itemLayout.addView(getPlaceholder(activity));
        // 微信
        itemLayout.addView(getItemView(activity, R.string.action_share_to_wechat,
                R.drawable.ic_share_wechat, R.string.action_share_to_wechat,
                listener, mBottomSheetDialog,
                imageParams, textParams, viewParams));
        itemLayout.addView(getPlaceholder(activity));
        // 朋友圈
        itemLayout.addView(getItemView(activity, R.string.action_share_to_moments,
                R.drawable.ic_share_moment, R.string.action_share_to_moments,
                listener, mBottomSheetDialog,
                imageParams, textParams, viewParams));

        itemLayout.addView(getPlaceholder(activity));

        // 复制链接
        itemLayout.addView(getItemView(activity, R.string.action_share_copy_link,
                R.drawable.ic_share_link, R.string.action_share_copy_link,
                listener, mBottomSheetDialog,
                imageParams, textParams, viewParams));
        itemLayout.addView(getPlaceholder(activity));
        // 复制内部链接
        itemLayout.addView(getItemView(activity, R.string.action_share_copy_inner_link,
                R.drawable.ic_share_copy, R.string.action_share_copy_inner_link,
                listener, mBottomSheetDialog,
                imageParams, textParams, viewParams));
        itemLayout.addView(getPlaceholder(activity));
        // 发送邮件
        itemLayout.addView(getItemView(activity, R.string.email,
                R.drawable.ic_share_email, R.string.email,
                listener, mBottomSheetDialog,
                imageParams, textParams, viewParams));
        itemLayout.addView(getPlaceholder(activity));

        // The group target is added only when ShareNoteHelper.canShareWizGroup allows it, and no
        // spacer follows it before the "more" item.
        if (ShareNoteHelper.canShareWizGroup(mAppContext)) {
            itemLayout.addView(getItemView(activity, R.string.action_share_to_wiz_group,
                    R.drawable.ic_share_group, R.string.action_share_to_wiz_group,
                    listener, mBottomSheetDialog,
                    imageParams, textParams, viewParams));
        }

        itemLayout.addView(getItemView(activity, R.string.more,
                R.drawable.ic_share_more, R.string.more,
                listener, mBottomSheetDialog,
                imageParams, textParams, viewParams));

        itemContainer.addView(itemLayout);

        HorizontalScrollView actionContainer = new HorizontalScrollView(activity);
        actionContainer.setHorizontalScrollBarEnabled(false);

        LinearLayout actionLayout = new LinearLayout(activity);
        // FrameLayout params, because the row's parent is a HorizontalScrollView.
        FrameLayout.LayoutParams paramsLine2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        paramsLine2.bottomMargin = spaceDip * 2;
        actionLayout.setLayoutParams(paramsLine2);
        actionLayout.setOrientation(LinearLayout.HORIZONTAL);

        actionLayout.addView(getPlaceholder(activity));
        actionLayout.addView(getItemView(activity, R.string.pdf,
                R.drawable.ic_share_pdf, R.string.pdf,
                listener, mBottomSheetDialog,
                imageParams, textParams, viewParams));
        actionLayout.addView(getItemView(activity, R.string.image,
                R.drawable.ic_share_pic, R.string.image,
                listener, mBottomSheetDialog,
                imageParams, textParams, viewParams));
        actionLayout.addView(getPlaceholder(activity));

        actionContainer.addView(actionLayout);


        // One params object is reused for both section titles, giving each the same 16 dp margins.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.leftMargin = spaceDip * 2;
        titleParams.rightMargin = spaceDip * 2;
        titleParams.topMargin = spaceDip * 2;
        titleParams.bottomMargin = spaceDip * 2;

        TextView title = new TextView(activity);
        title.setText(R.string.action_share);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTextColor(Color.parseColor("#455a64"));
        title.setLayoutParams(titleParams);
        content.addView(title);
        content.addView(itemContainer);


        TextView actionTitle = new TextView(activity);
        actionTitle.setText(R.string.save);
        actionTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        actionTitle.setTextColor(Color.parseColor("#455a64"));
        actionTitle.setLayoutParams(titleParams);

        content.addView(actionTitle);
        content.addView(actionContainer);

        // The dialog is not stored anywhere; each item cancels it through the reference passed
        // into getItemView.
        mBottomSheetDialog.setContentView(content);
        mBottomSheetDialog.show();
    }

    /**
     * Grid-based sheet builder: title and item calls accumulate in BuilderParams, create inflates
     * the dialog once, and show creates it first when needed.
     */
    private static class SheetBuilder {
        BuilderParams p;
        private Activity activity;
        private BottomSheetDialog dialog;

        SheetBuilder(Activity activity) {
            this.activity = activity;
            this.p = new BuilderParams();
        }

        public SheetBuilder title(String title) {
            p.title = title;
            return this;
        }

        public SheetBuilder title(@StringRes int titleId) {
            p.title = activity.getString(titleId);
            return this;
        }

        public SheetBuilder item(int id, @DrawableRes int drawable, @StringRes int labelText) {
            // Icon and label resources are resolved at once, so the activity must be usable when
            // items are added.
            p.items.add(new BuilderParams.Item(id, activity.getResources().getDrawable(drawable), activity.getString(labelText)));
            return this;
        }

        public SheetBuilder item(int id, @DrawableRes int drawable, CharSequence labelText) {
            p.items.add(new BuilderParams.Item(id, activity.getResources().getDrawable(drawable), labelText));
            return this;
        }

        public SheetBuilder item(int id, Drawable drawable, CharSequence labelText) {
            p.items.add(new BuilderParams.Item(id, drawable, labelText));
            return this;
        }

        public SheetBuilder listener(ShareItemClickListener listener) {
            p.listener = listener;
            return this;
        }

        /**
         * Gives each app an id and records it so click handling can return the matching
         * ResolveInfo. Ids run consecutively from a base drawn from a Random seeded with 100, so
         * the base is the same on every call; e.g. base b gives b, b+1 and b+2 for three apps.
         */
        SheetBuilder resolveInfos(List<ResolveInfo> resolveInfos) {
            Map<Integer, ResolveInfo> infos = new HashMap<>();
            Random random = new Random(100);
            int ra = random.nextInt();
            for (int i = 0; i < resolveInfos.size(); i++) {
                ResolveInfo info = resolveInfos.get(i);
                int id = ra + i;
                infos.put(id, info);
                PackageManager pm = activity.getPackageManager();
                item(id, info.loadIcon(pm), info.loadLabel(pm));
            }
            p.infos = infos;
            return this;
        }

        public SheetBuilder create() {
            // Built only once; later create or show calls reuse the same dialog and ignore items
            // added since.
            if (this.dialog == null) {
                this.dialog = new BottomSheetDialog(activity);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setTitle(p.title);

                final GridLayout grid = (GridLayout) LayoutInflater.from(activity).inflate(R.layout.dialog_bottom_sheet, null);
                // Each cell is at least a third of the screen width, e.g. 360 px on a 1080 px
                // screen.
                final int size = DeviceUtil.getScreenWidthPx(activity) / 3;
                for (final BuilderParams.Item item : p.items) {
                    final LinearLayout item_group = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.dialog_bottom_sheet_item, grid, false);
                    item_group.setMinimumWidth(size);
                    ((ImageView) item_group.findViewById(R.id.bottom_sheet_item_image)).setImageDrawable(item.icon);
                    ((TextView) item_group.findViewById(R.id.bottom_sheet_item_title)).setText(item.itemTitle);
                    item_group.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ResolveInfo resolveInfo = null;
                            // infos is null for sheets without system apps, so resolveInfo stays
                            // null there.
                            if (p.infos != null) {
                                resolveInfo = p.infos.get(item.id);
                            }
                            // A listener must have been set; the dialog is cancelled after the
                            // callback returns.
                            p.listener.onShareItemClick(item.id, resolveInfo);
                            dialog.cancel();
                        }
                    });
                    grid.addView(item_group);
                }
                dialog.setContentView(grid);
            }
            return this;
        }

        public SheetBuilder show() {
            if (this.dialog == null) {
                create();
            }
            this.dialog.show();
            return this;
        }
    }

    /**
     * Builds one vertical icon-and-label column whose view id is the passed id. Its click reports
     * that id with a null ResolveInfo and cancels the given dialog.
     */
    private static LinearLayout getItemView(Activity activity, int id, int imageRes, int titleId, ShareItemClickListener listener, BottomSheetDialog dialog, LinearLayout.LayoutParams imageParams, LinearLayout.LayoutParams textParams, LinearLayout.LayoutParams viewParams) {
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setLayoutParams(viewParams);
        linearLayout.setId(id);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onShareItemClick(v.getId(), null);
                dialog.cancel();
            }
        });
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);

        ImageView imageView = new ImageView(activity);
        imageView.setImageResource(imageRes);
        imageView.setLayoutParams(imageParams);

        TextView textView = new TextView(activity);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setTextColor(Color.parseColor("#8c8c8c"));
        textView.setText(titleId);
        textView.setLayoutParams(textParams);

        linearLayout.addView(imageView);
        linearLayout.addView(textView);

        return linearLayout;
    }

    private static View getPlaceholder(Activity activity) {
        View view = new View(activity);
        int w = UnitUtil.dip2px(activity, 8);
        // Zero-height spacer, 8 dp wide.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, 0);
        view.setLayoutParams(lp);
        return view;
    }


    /**
     * Collected builder state: items keep insertion order, which is the grid order, and infos
     * stays null unless resolveInfos ran.
     */
    private static class BuilderParams {
        CharSequence title;
        List<Item> items;
        ShareItemClickListener listener;

        Map<Integer, ResolveInfo> infos;

        private BuilderParams() {
            this.items = new ArrayList<>();
        }

        private static class Item {
            int id;
            Drawable icon;
            CharSequence itemTitle;

            Item(int id, Drawable icon, CharSequence itemTitle) {
                this.id = id;
                this.icon = icon;
                this.itemTitle = itemTitle;
            }
        }
    }

    /**
     * Mutable share content, written by the message* setters and initUrl and read by every share
     * method.
     */
    private static class ShareMessage {
        String title;
        String desc;
        String imgPath;
        String linkUrl;
        Bitmap thumbBitmap;
    }
}
