package cn.lormeza.note.sdk;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The app's one image loader (universal-image-loader), configured on first use.
 */
public class ImageLoaderUtil {

    public static synchronized ImageLoader getImageLoader(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .defaultDisplayImageOptions(getDefaultDisplayImageOptionsBuilderWithoutDefaultImage().build())
                    .build();
            imageLoader.init(config);
        }
        return imageLoader;
    }

    /**
     * Images are kept in memory and on disk; the given image shows while loading and when the
     * image is missing or fails.
     */
    public static DisplayImageOptions getDefaultDisplayImageOptions(int defaultImageResId) {
        return getDefaultDisplayImageOptionsBuilderWithoutDefaultImage()
                .showImageOnLoading(defaultImageResId)
                .showImageForEmptyUri(defaultImageResId)
                .showImageOnFail(defaultImageResId)
                .build();
    }

    public static DisplayImageOptions.Builder getDefaultDisplayImageOptionsBuilderWithoutDefaultImage() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true);
    }

    /**
     * Frees the memory cache; the disk cache stays.
     */
    public static synchronized void clearCache() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (imageLoader.isInited()) {
            imageLoader.clearMemoryCache();
        }
    }
}
