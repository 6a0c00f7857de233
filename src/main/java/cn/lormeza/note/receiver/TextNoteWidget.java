/*
 * One-button widget: SingleToolBaseWidget inflates widget_text, this class attaches the text-note
 * intent (request code 1) to it, and isTextNoteWidgetRun gates redraws.
 */
package cn.lormeza.note.receiver;

import android.content.Context;
import android.widget.RemoteViews;

import cn.lormeza.note.DesktopListenerActivity;
import cn.lormeza.note.R;

public class TextNoteWidget extends SingleToolBaseWidget {

	@Override
	protected void initToolView(Context context, RemoteViews views) {
		initTextNoteView(context, views, R.id.widget_text, DesktopListenerActivity.WidgetActionFrom.SINGLE_WIDGET);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.widget_text;
	}

	@Override
	protected String getWidgetStatusKey() {
		return "isTextNoteWidgetRun";
	}


}
