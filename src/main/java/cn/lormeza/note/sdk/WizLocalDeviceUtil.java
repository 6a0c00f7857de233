package cn.lormeza.note.sdk;

import android.content.Context;

import cn.lormeza.note.R;
import cn.lormeza.sdk.util.DeviceUtil;
import cn.lormeza.sdk.util.Logger;

/**
 * A tablet that lacks the tablet layout resource is reported as not a tablet.
 */
public class WizLocalDeviceUtil {
    public static boolean isTablet(Context context) {
        boolean isTablet = DeviceUtil.isTablet(context);
        if (isTablet) {
            // Only treat the device as a tablet when the tablet layout is available
            try {
                // getLayout throws Resources.NotFoundException when no matching resource exists.
                context.getResources().getLayout(R.layout.fragment_account_home_tablet).close();
            } catch (Exception e) {
                Logger.printExceptionToFile(e);
                isTablet = false;
            }
        }
        return isTablet;
    }
}
