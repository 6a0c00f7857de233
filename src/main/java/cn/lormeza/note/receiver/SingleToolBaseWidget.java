/*
 * Base for one-button widgets. On each broadcast, if the subclass's enabled flag is set, it
 * inflates the subclass layout, lets initToolView attach the click intent, and pushes the views to
 * all instances.
 */
package cn.lormeza.note.receiver;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public abstract class SingleToolBaseWidget extends WizWidget {

	protected abstract void initToolView(Context context,RemoteViews views);
	protected abstract int getLayoutId() ;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if(!isWidgetRun(context))return;
		// The RemoteViews is built fresh each time, so the pushed views carry only what
		// initToolView sets.
		RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());
		initToolView(context, views);
		updateWidgetByAppWidgetManager(context, views);
	}

}
