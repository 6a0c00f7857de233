package cn.lormeza.custom.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Base list of the note lists. Refreshing itself is driven by the SwipeRefreshLayout that holds
 * the list; this class gives subclasses one set-up hook, init(Context), which every constructor
 * runs once the ListView has been built (so a subclass can add its header views there).
 */
public class PullToRefreshListView extends ListView {

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Runs from the constructor, before a subclass's own field initializers; the base list needs
	 * nothing more.
	 */
	protected void init(Context context) {
	}
}
