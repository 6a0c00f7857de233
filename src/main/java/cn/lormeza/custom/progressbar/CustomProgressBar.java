/*
 * A LinearLayout that inflates its own layout holding a percentage label and a description label,
 * and shows each label only while it has text. All three constructors lead into init, which
 * inflates the children and then calls setProgress(-1) so both labels start hidden.
 */
package cn.lormeza.custom.progressbar;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lormeza.custom.R;

/**
 * 自定义进度条父容器
 *
 */
public class CustomProgressBar extends LinearLayout {

    private TextView mProgress;
    private TextView mProgressContentDescription;

    public CustomProgressBar(Context context) {
        super(context);
        init();
    }

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        final LayoutInflater li = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view (true) makes the inflated layout a child, so the findViewById
        // calls below can find both labels.
        li.inflate(R.layout.custom_view_progress_bar, this, true);
        mProgress = (TextView) findViewById(R.id.progressbar_progress);
        mProgressContentDescription = (TextView) findViewById(R.id.progressbar_content_description);
        setProgress(-1);
    }

    public void setProgress(int progress) {
        setProgress(progress, "");
    }

    /**
     * Values of 100 or more clamp to "100%", 1 to 99 show as they are (42 gives "42%"), and 0 or
     * negatives give empty text, which hides the label; an empty description is hidden the same
     * way.
     */
    public void setProgress(int progress, String description) {
        String text = "";
        if (progress >= 100) {
            text = "100%";
        } else if (progress > 0) {
            text = progress + "%";
        }
        mProgress.setText(text);
        mProgress.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);

        mProgressContentDescription.setText(description);
        mProgressContentDescription.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
    }

    /**
     * Changes the text only; visibility stays as the last setProgress call left it.
     */
    public void setDescription(String description) {
        mProgressContentDescription.setText(description);
    }
}
