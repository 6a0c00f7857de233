/*
 * Captures a view as a bitmap, saves it as a temporary image and offers it through a share sheet.
 * showShareBottomMenu does the capture in a WizAsyncAction work callback, choosing a strategy by
 * view type, and writes the image plus a ".copy" duplicate. onEnd then builds a ShareUtil from
 * both paths and routes the picked item to WeChat, Moments or Weibo. RecyclerView capture scrolls
 * page by page, saving each page to a temp file, then stitches the pages into one tall bitmap.
 * saveImageToGallery separately inserts a file into the media store and asks the scanner to index
 * it.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import cn.lormeza.note.sdk.ShareUtil;
import cn.lormeza.note.ui.WizLoading;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizSDK;
import cn.lormeza.sdk.api.WizStorageManager;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.ImageUtil;
import cn.lormeza.sdk.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class ScreenshotTools {

    /**
     * Relies on the view already being measured; a zero measured width or height makes
     * Bitmap.createBitmap throw.
     */
    private static Bitmap convertViewToBitmap(View v) {
        return convertViewToBitmap(v, v.getMeasuredWidth(), v.getMeasuredHeight());
    }

    private static Bitmap convertViewToBitmap(View v, int width, int height) {
        // RGB_565 has no alpha channel, so transparent areas of the view cannot be kept in the
        // image.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);
        return bitmap;
    }

    private static String saveBitmap(Bitmap bitmap) {
        String dataPath = WizStorageManager.getTempImageFile(WizSDK.getApplicationContext());
        ImageUtil.saveBitmap(bitmap, dataPath);
        return dataPath;
    }

    private static Bitmap getScrollViewBitmap(ScrollView sv) {
        // The height is the sum of the children's heights, so the bitmap covers the whole content,
        // not just the visible viewport.
        int h = 0;
        for (int i = 0; i < sv.getChildCount(); i++) {
            h += sv.getChildAt(i).getHeight();
        }
        return convertViewToBitmap(sv, sv.getMeasuredWidth(), h);
    }

    private static Bitmap getRecyclerViewBitmap(RecyclerView recyclerView) {

        List<String> listStr = new ArrayList<>();

        // Each page is one viewport tall and is written to its own temp file, so the page bitmaps
        // do not have to be held in memory until stitching.
        int tempHeight = recyclerView.getMeasuredHeight();
        int width = recyclerView.getMeasuredWidth();

        SystemClock.sleep(1000);
        listStr.add(saveBitmap(convertViewToBitmap(recyclerView, width, tempHeight)));

        while (recyclerView.canScrollVertically(1)) {
            recyclerView.smoothScrollBy(0, tempHeight);
            SystemClock.sleep(500);
            listStr.add(saveBitmap(convertViewToBitmap(recyclerView, width, tempHeight)));
        }

        // Example: viewport 1000, range 2600. Captures happen at offsets 0, 1000 and 1600, because
        // the last scroll stops at the end. Pages are drawn at 0, 1000 and 1600.
        int totalHeight = recyclerView.computeVerticalScrollRange();
        Bitmap bitmap = Bitmap.createBitmap(recyclerView.getMeasuredWidth(), totalHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        int iHeight;
        iHeight = 0;
        for (int i = 0; i < listStr.size(); i++) {
            Bitmap tempBitmap = ImageUtil.getBitmap(listStr.get(i));
            canvas.drawBitmap(tempBitmap, 0, iHeight, paint);
            // Before the last page, the offset jumps to totalHeight minus one page, so that page
            // sits flush with the bottom and overlaps the previous one. With a single page, i
            // never equals -1 and it is drawn at 0.
            if (i == listStr.size() - 2) {
                iHeight = totalHeight - tempHeight;
            } else {
                iHeight += tempHeight;
            }
        }

        return bitmap;
    }

    static void showShareBottomMenu(final Activity aty, final View view) {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread thd, Object result) throws Exception {
                WizLoading.showLoading(aty, R.string.share_query_exists_share);
                Bitmap bm;
                if (view instanceof ScrollView) {
                    // the way can not get NestedScrollView
                    bm = getScrollViewBitmap((ScrollView) view);
                } else if (view instanceof RecyclerView) {
                    bm = getRecyclerViewBitmap((RecyclerView) view);
                } else {
                    bm = convertViewToBitmap(view);
                }
                String dataPath = saveBitmap(bm);
                // The duplicate is passed to ShareUtil as the thumbnail path in onEnd. Both paths
                // are rebuilt from the returned path plus ".copy", so the suffix must match here
                // and there.
                FileUtil.copyFile(new File(dataPath), new File(dataPath + ".copy"));
                return dataPath;
            }

            @Override
            public void onEnd(Object state, Object result) {
                WizLoading.dismissLoading();
                // This is the path returned by work.
                String dataPath = (String) result;
                String copyImgPath = dataPath + ".copy";
                final ShareUtil shareUtil = new ShareUtil(aty);
                shareUtil.messageImgUrl(dataPath).messageThumbUrl(copyImgPath);

                ShareUtil.ShareItemClickListener listener = new ShareUtil.ShareItemClickListener() {

                    @Override
                    public void onShareItemClick(int titleId, ResolveInfo resolveInfo) {
                        // Items are matched by their title string resource id; any other id does
                        // nothing.
                        switch (titleId) {
                            case R.string.action_share_to_wechat:
                                shareUtil.shareImage2WeChat();
                                break;

                            case R.string.action_share_to_moments:
                                shareUtil.shareImage2Moments();
                                break;

                            case R.string.action_share_to_weibo:
                                shareUtil.shareImage2Weibo();
                                break;

                            default:
                                break;
                        }
                    }
                };

                ShareUtil.showCommonSocialShareSheet(aty, listener);
            }

            @Override
            public void onException(Object state, Exception e) {
                // On failure the loading indicator is still dismissed, the exception is logged
                // through the activity, and no share sheet is shown.
                WizLoading.dismissLoading();
                Logger.printExceptionToFile(aty, e);
            }
        });
    }

    public static void saveImageToGallery(Context context, String path) {
        try {
            // If the file is missing, the exception is only printed, and the scan broadcast below
            // is still sent.
            MediaStore.Images.Media.insertImage(context.getContentResolver(),
                    path, null, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The broadcast uses a file URI built directly from the raw path.
        context.sendBroadcast(new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + path)));
    }

}
