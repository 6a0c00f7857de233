package cn.lormeza.note;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.lormeza.sdk.api.WizStorageManager;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.HTMLUtil;
import cn.lormeza.sdk.util.Logger;

import java.io.File;

public class WizClipBoardActivity extends WizBaseActivity {

    /**
     * Last HTML text handled. It is updated only when a different clip arrives.
     */
    private String mPreviousClipContent = null;
    private ClipboardManager mClipBoardManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initClipboard();
    }

    @Override
    protected void onResume() {
        super.onResume();
        addClipboardListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        removeClipboardListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener was already removed in onPause, so dropping the manager here only releases
        // the reference.
        mClipBoardManager = null;
    }

    private void initClipboard() {
        if (mClipBoardManager == null) {
            // Taken from the Application context rather than the activity.
            mClipBoardManager = (ClipboardManager) getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        }
    }

    private ClipboardManager.OnPrimaryClipChangedListener mClipboardListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            if (mClipboardListener == null) {
                return;
            }
            ClipData clipData = mClipBoardManager.getPrimaryClip();
            if (clipData == null || clipData.getItemCount() == 0) {
                return;
            }
            // Only the first item of the clip is examined.
            ClipData.Item item = clipData.getItemAt(0);
            String htmlText = item.getHtmlText();

            if (TextUtils.isEmpty(htmlText)) {
                return;
            }
            // Example: copying the same HTML twice triggers two notifications, and the second
            // returns here without copying anything.
            if (!TextUtils.equals(htmlText, mPreviousClipContent)) {
                mPreviousClipContent = htmlText;
            } else {
                return;
            }

            // Copy local images referenced by the copied HTML into the image cache
            for (String url : HTMLUtil.getHtmlBodyImgUrlSrc(htmlText)) {
                if (url.startsWith("file:///")) {
                    try {
                        File file = new File(url.replaceFirst("file://", ""));
                        File mediaDir = WizStorageManager.getNoMediaImageCacheDir(mActivity);
                        String fileName = FileUtil.extractFileName(url);
                        File desFile = new File(mediaDir, fileName);
                        FileUtil.copyFile(file, desFile);
                    } catch (Exception e) {
                        // A failing image is logged, and the loop continues with the next URL.
                        Logger.printExceptionToFile(e);
                    }
                }
            }
        }
    };

    /**
     * Added in onResume and removed in onPause, so only a resumed activity reacts to clipboard
     * changes.
     */
    private void addClipboardListener() {
        if (mClipBoardManager != null) {
            mClipBoardManager.addPrimaryClipChangedListener(mClipboardListener);
        }
    }


    private void removeClipboardListener() {
        if (mClipBoardManager != null) {
            mClipBoardManager.removePrimaryClipChangedListener(mClipboardListener);
        }
    }
}
