/*
 * One-button widget: SingleToolBaseWidget inflates widget_voice_to_text, this class attaches the
 * voice-to-text intent (request code 6) to it, and isVoiceToTextNoteWidgetRun gates redraws.
 */
package cn.lormeza.note.receiver;

import android.content.Context;
import android.widget.RemoteViews;

import cn.lormeza.note.DesktopListenerActivity;
import cn.lormeza.note.R;

public class VoiceToTextNoteWidget extends SingleToolBaseWidget {

	
	@Override
	protected void initToolView(Context context, RemoteViews views) {
		initVoiceToTextNoteView(context, views, R.id.widget_voice_to_text, DesktopListenerActivity.WidgetActionFrom.SINGLE_WIDGET);
		
	}

	@Override
	protected int getLayoutId() {
		return R.layout.widget_voice_to_text;
	}

	@Override
	protected String getWidgetStatusKey() {
		return "isVoiceToTextNoteWidgetRun";
	}

}
