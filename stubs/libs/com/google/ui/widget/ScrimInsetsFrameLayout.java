// Stand-in for Google's sample ScrimInsetsFrameLayout (never published as a library): a plain
// FrameLayout, drawing no scrim under the system bars.
package com.google.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    public ScrimInsetsFrameLayout(Context context) {
        super(context);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
