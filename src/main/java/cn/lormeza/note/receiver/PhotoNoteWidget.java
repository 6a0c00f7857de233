/*
 * One-button widget: SingleToolBaseWidget inflates widget_photo, this class attaches the
 * photo-note intent (request code 2) to it, and isPhotoNoteWidgetRun gates redraws.
 */
package cn.lormeza.note.receiver;

import android.content.Context;
import android.widget.RemoteViews;

import cn.lormeza.note.DesktopListenerActivity;
import cn.lormeza.note.R;

public class PhotoNoteWidget extends SingleToolBaseWidget {

	@Override
	protected void initToolView(Context context, RemoteViews views) {
		initPhotoNoteView(context, views, R.id.widget_photo, DesktopListenerActivity.WidgetActionFrom.SINGLE_WIDGET);
		
	}

	@Override
	protected int getLayoutId() {
		return R.layout.widget_photo;
	}

	@Override
	protected String getWidgetStatusKey() {
		return "isPhotoNoteWidgetRun";
	}


}
