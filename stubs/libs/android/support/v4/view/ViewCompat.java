// Stand-in for the old support library's ViewCompat (not served here), with the two calls the
// materialloadingprogressbar AAR's CircleProgressBar makes; they go to the platform's View.
package android.support.v4.view;

import android.graphics.Paint;
import android.view.View;

public class ViewCompat {
    public static void setElevation(View view, float elevation) {
        view.setElevation(elevation);
    }

    public static void setLayerType(View view, int layerType, Paint paint) {
        view.setLayerType(layerType, paint);
    }
}
