/*
 * Background thread that stores two startup defaults in system settings: a localized text used for
 * inserting into HTML and a default image length scaled to screen density.
 */
package cn.lormeza.note.sdk;

import android.content.Context;

import cn.lormeza.note.R;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.DeviceUtil;

public class WizInitResources extends Thread {
    private Context mContext;

    public WizInitResources(Context context) {
        mContext = context;
    }

    @Override
    public void run() {
        super.run();
        insert2html();
        setAbsImgLength();
    }

    private void insert2html() {
        String text = mContext.getString(R.string.message_add_text_to_html);
        WizSystemSettings.setTextOfInsert2html(mContext, text);
    }

    private void setAbsImgLength() {
        // The length is 60 times the density, truncated, e.g. 60 × 2.75 = 165.
        int absImgLength = (int) (DeviceUtil.getScreenDensity(mContext) * 60F);
        WizSystemSettings.setDefaultAbsImgLength(mContext, absImgLength);
    }
}
