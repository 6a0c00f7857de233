// Stand-in for the Weibo share SDK (not available here): the Weibo app is absent.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

/** Common base of the objects a Weibo message carries. */
public abstract class BaseMediaObject {
    public String title;
    public String description;
    public String actionUrl;
    public String identify;
    public Bitmap thumbImage;

    public void setThumbImage(Bitmap bitmap) {
        thumbImage = bitmap;
    }
}
