/*
 * One-button widget: SingleToolBaseWidget inflates widget_painting, this class attaches the
 * painting-note intent (request code 5) to it, and isPaintingNoteWidgetRun gates redraws.
 */
package cn.lormeza.note.receiver;

import android.content.Context;
import android.widget.RemoteViews;

import cn.lormeza.note.DesktopListenerActivity;
import cn.lormeza.note.R;

public class PaintingNoteWidget extends SingleToolBaseWidget {

	@Override
	protected void initToolView(Context context, RemoteViews views) {
		initPaintingNoteView(context, views, R.id.widget_painting, DesktopListenerActivity.WidgetActionFrom.SINGLE_WIDGET);
		
	}

	@Override
	protected int getLayoutId() {
		return R.layout.widget_painting;
	}

	@Override
	protected String getWidgetStatusKey() {
		return "isPaintingNoteWidgetRun";
	}

}
