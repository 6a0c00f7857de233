/*
 * One-button widget: SingleToolBaseWidget inflates widget_record, this class attaches the
 * record-note intent (request code 3) to it, and isRecordNoteWidgetRun gates redraws.
 */
package cn.lormeza.note.receiver;

import android.content.Context;
import android.widget.RemoteViews;

import cn.lormeza.note.DesktopListenerActivity;
import cn.lormeza.note.R;

public class RecordNoteWidget extends SingleToolBaseWidget {

	
	@Override
	protected void initToolView(Context context, RemoteViews views) {
		initRecordNoteView(context, views, R.id.widget_record, DesktopListenerActivity.WidgetActionFrom.SINGLE_WIDGET);
		
	}

	@Override
	protected int getLayoutId() {
		return R.layout.widget_record;
	}

	@Override
	protected String getWidgetStatusKey() {
		return "isRecordNoteWidgetRun";
	}

}
