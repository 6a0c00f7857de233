/*
 * Shows the images passed in the intent as full-screen swipeable pages, with a row of dots marking
 * the current page, and saves the shown image into the app's album folder. On create, the list is
 * filtered, the pager and dots are built from it, and a page listener moves the focused dot. A
 * save names the copy by the MD5 of its content plus its extension and tells the media scanner, so
 * one image is stored only once.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import cn.lormeza.note.adapter.ImageBrowserAdapter;
import cn.lormeza.note.sdk.PermissionUtil;
import cn.lormeza.sdk.api.WizStorageManager;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.ImageUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.io.File;
import java.util.ArrayList;

public class ImageBrowserActivity extends WizBaseActivity {

    /**
     * The dot drawables are static, so every dot in every instance shares them; their colour and
     * bounds are set once below.
     */
    protected static final ShapeDrawable DOT_FOCUSED = new ShapeDrawable(
            new OvalShape());
    protected static final ShapeDrawable DOT_NORMAL = new ShapeDrawable(
            new OvalShape());

    private static final int DOT_FOCUSED_COLOR = 0xff0071c2;
    private static final int DOT_NORMAL_COLOR = 0xffe1e2e3;
    /**
     * These values go straight into LayoutParams, so they are pixels, not dp.
     */
    private static final int DOT_MARGIN_LEFT = 5;
    private static final int DOT_MARGIN_RIGHT = 5;
    private static final int DOT_MARGIN_TOP = 0;
    private static final int DOT_MARGIN_BOTTOM = 20;
    private static final int DOT_SIZE = 10;

    static {
        DOT_FOCUSED.getPaint().setColor(DOT_FOCUSED_COLOR);
        DOT_FOCUSED.setBounds(0, 0, DOT_SIZE, DOT_SIZE);

        DOT_NORMAL.getPaint().setColor(DOT_NORMAL_COLOR);
        DOT_NORMAL.setBounds(0, 0, DOT_SIZE, DOT_SIZE);
    }

    ArrayList<String> images = new ArrayList<String>();

    private ViewPager mViewPager;
    private LinearLayout imageCountsLayout;
    /**
     * Pages saved during this screen; saving one again only shows the success toast.
     */
    private ArrayList<Integer> mSavedPositionList = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_browser);
        hideToolbar();
        initViewPager();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void initViewPager() {

        String firstShowImage = getFirstShowImage();
        images = getImagesList(firstShowImage);

        // Taken after filtering, so the index matches the filtered list; the first image is never
        // filtered out.
        final int position = images.indexOf(firstShowImage);

        mViewPager = (ViewPager) findViewById(R.id.image_browser_view_image);
        ImageBrowserAdapter imageBrowserAdapter = new ImageBrowserAdapter(this,
                images);
        mViewPager.setAdapter(imageBrowserAdapter);
        mViewPager.setCurrentItem(position);
        // ViewPager raises a limit below 1 to 1, so neighbouring pages are still kept.
        mViewPager.setOffscreenPageLimit(0);
        findViewById(R.id.image_browser_save_image).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // saveImage has no direct caller: it runs by the name passed here after the
                // external storage permission check, so this string must follow any rename.
                PermissionUtil.executeWithCheckExternal(ImageBrowserActivity.this, ImageBrowserActivity.this, ImageBrowserActivity.class, "saveImage", null);
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Starts at the opening page so the first swipe unfocuses the right dot.
            int oldPosition = position;

            @Override
            public void onPageSelected(int newPosition) {
                // Dots are found by the Integer tag set in initPageCounts, which equals the page
                // index.
                imageCountsLayout.findViewWithTag(newPosition).setBackgroundDrawable(DOT_FOCUSED);
                if (newPosition != oldPosition) {
                    imageCountsLayout.findViewWithTag(oldPosition).setBackgroundDrawable(DOT_NORMAL);
                }
                oldPosition = newPosition;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Built after setCurrentItem so the dot for the opening page starts focused.
        initPageCounts(images.size());

    }

    private void initPageCounts(int pageCounts) {
        imageCountsLayout = (LinearLayout) findViewById(R.id.image_browser_show_image_count);

        for (int i = 0; i < pageCounts; i++) {
            ImageView imageView = new ImageView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DOT_SIZE, DOT_SIZE);
            layoutParams.setMargins(DOT_MARGIN_LEFT, DOT_MARGIN_TOP, DOT_MARGIN_RIGHT, DOT_MARGIN_BOTTOM);
            imageView.setLayoutParams(layoutParams);
            imageView.setTag(i);
            if (i == mViewPager.getCurrentItem()) {
                imageView.setBackgroundDrawable(DOT_FOCUSED);
            } else {
                imageView.setBackgroundDrawable(DOT_NORMAL);
            }
            imageCountsLayout.addView(imageView);
        }
    }

    /**
     * 保留首张图片，其余列表中去掉非图片文件和过小的图片
     */
    private ArrayList<String> getImagesList(String firstShowImage) {
        // list.remove shifts later entries left, so i steps back to test the entry that moved into
        // slot i; for first.jpg, notes.txt, b.png, notes.txt is removed and b.png is checked at
        // index 1.
        ArrayList<String> list = getImageList();
        for(int i = 0; i < list.size(); i++) {
            String imagePath = list.get(i);
            if(!TextUtils.equals(firstShowImage,imagePath)) {
                if(!FileUtil.isImageFile(new File(imagePath)) || ImageUtil.smallerThanMinLength(this, imagePath, 100)) {
                    list.remove(imagePath);
                    i--;
                }
            }
        }

        return list;
    }

    private void saveImage() {
        int currentPosition = mViewPager.getCurrentItem();
        // A repeat save of the same page returns before the file is read again.
        if(mSavedPositionList.contains(currentPosition)) {
            shortSaveSuccessToast();
            return;
        }
        try {
            String currentImage = getCurrentImage();
            File sourceFile = new File(currentImage);
            String md5ForFile = WizMisc.MD5Util.makeMD5ForFile(sourceFile);
            String fileExtension = FileUtil.extractFileExt(currentImage);
            // Because the name comes from the content, an earlier copy of the same image is found
            // by whether the file exists.
            File destFile = getDestFile(md5ForFile + fileExtension);
            if(destFile.exists()) {
                shortSaveSuccessToast();
                return;
            }

            FileUtil.copyFile(sourceFile, destFile);
            notifySystemGallery(destFile);
            mSavedPositionList.add(currentPosition);
            shortSaveSuccessToast();
        } catch (Exception e) {
            ToastUtil.showShortToast(this, R.string.prompt_fail_to_save_image);
            Logger.printExceptionToFile(e);
        }
    }

    private void shortSaveSuccessToast() {
        ToastUtil.showShortToastFormatWithStrResIds(this, R.string.prompt_success_to_save_image, R.string.app_album_name);
    }

    private String getCurrentImage() {
        return ((ImageBrowserAdapter)mViewPager.getAdapter()).getItem(mViewPager.getCurrentItem());
    }

    private File getDestFile(String name) {
        // Creates the album folder if needed before returning a file inside it.
        File albumExternalStorageDir = WizStorageManager.getAlbumExternalStorageDir(getString(R.string.app_album_name));
        FileUtil.mkdirsSafely(albumExternalStorageDir);
        return new File(albumExternalStorageDir, name);
    }

    private void notifySystemGallery(File destFile) {
        // Lets the gallery find the new file.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE , Uri.fromFile(destFile)));
    }

    /**
     * These extra keys must match the ones read by getFirstShowImage and getImageList.
     */
    public static void startActivity(Activity activity, String imagePath,
            ArrayList<String> images) {
        Intent intent = new Intent(activity, ImageBrowserActivity.class);
        intent.putExtra("imageFileName", imagePath);
        intent.putExtra("imageList", images);
        activity.startActivity(intent);
    }

    private String getFirstShowImage() {
        return getIntent().getStringExtra("imageFileName");
    }

    private ArrayList<String> getImageList() {
        ArrayList<String> stringArrayListExtra = getIntent().getStringArrayListExtra("imageList");
        // A missing list becomes empty, so filtering and dot building run on an empty list.
        return stringArrayListExtra == null ? new ArrayList<String>() : stringArrayListExtra;
    }

}
