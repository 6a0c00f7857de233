package cn.lormeza.custom;

import android.content.Context;
import android.util.AttributeSet;

import com.getbase.floatingactionbutton.FloatingActionButton;

/**
 * An item of the home screen's floating action menu. The icon, size and title come from the
 * fab_* attributes of the layout and can be replaced with setIcon, setIconDrawable and setTitle;
 * the menu shows the title as the item's label.
 */
public class WizFloatingActionButton extends FloatingActionButton {

	public WizFloatingActionButton(Context context) {
		super(context);
	}

	public WizFloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
