/*
 * Pages through a list of image locations, one zoomable SubsamplingScaleImageView per page. Each
 * page is built when the pager asks for it and removed from the container when destroyed. Tapping
 * an image finishes the hosting activity.
 */
package cn.lormeza.note.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import cn.lormeza.note.R;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.ArrayList;

/**
 * 图片预览界面，ViewPager适配器
 */

public class ImageBrowserAdapter extends PagerAdapter {
    private Activity mContext;
    private ArrayList<String> mImgFiles;

    public ImageBrowserAdapter(Activity context, ArrayList<String> imgFiles) {
        mContext = context;
        mImgFiles = imgFiles;
    }

    @Override
    public int getCount() {
        return mImgFiles.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so identity comparison is
        // enough.
        return view == object;
    }

    public String getItem(int position) {
        return mImgFiles.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View imageLayout = LayoutInflater.from(mContext).inflate(R.layout.pager_item_image_browser, container, false);
        final SubsamplingScaleImageView imageView = (SubsamplingScaleImageView) imageLayout.findViewById(R.id.image_browser_img);
        // The user can zoom an image up to five times its size.
        imageView.setMaxScale(5f);
        // Each entry is loaded as a URI string, so entries must be valid URIs.
        imageView.setImage(ImageSource.uri(mImgFiles.get(position)));
        container.addView(imageLayout);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the image closes the whole browser activity, not just the current page.
                mContext.finish();
            }
        });
        return imageLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
