/*
 * Checks under Robolectric that the progress view starts with its percentage hidden, caps the
 * percentage it shows at 100, and hides both text parts again at zero progress.
 */
package cn.lormeza.custom.progressbar;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.lormeza.custom.R;

/** The progress view inflates its layout from the linked resources and shows a capped percentage. */
@RunWith(RobolectricTestRunner.class)
public class CustomProgressBarTest {
    @Test
    public void showsCappedPercentAndHidesEmptyParts() {
        CustomProgressBar bar = new CustomProgressBar(RuntimeEnvironment.getApplication());
        TextView percent = bar.findViewById(R.id.progressbar_progress);
        TextView description = bar.findViewById(R.id.progressbar_content_description);
        assertEquals(View.GONE, percent.getVisibility());

        // A value of 150 is shown as "100%", and the non-empty description makes its view visible.
        bar.setProgress(150, "Downloading");
        assertEquals("100%", percent.getText().toString());
        assertEquals(View.VISIBLE, description.getVisibility());

        // Zero progress with no description hides the percentage and the description together.
        bar.setProgress(0);
        assertEquals(View.GONE, percent.getVisibility());
        assertEquals(View.GONE, description.getVisibility());
    }
}
