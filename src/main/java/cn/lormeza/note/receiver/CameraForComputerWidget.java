/*
 * Single-button widget: SingleToolBaseWidget inflates widget_camera_for_computer, and this class
 * attaches the camera-for-computer intent, tagged SINGLE_WIDGET, to its one button.
 */
package cn.lormeza.note.receiver;

import android.content.Context;
import android.widget.RemoteViews;

import cn.lormeza.note.DesktopListenerActivity;
import cn.lormeza.note.R;

public class CameraForComputerWidget extends SingleToolBaseWidget{

	@Override
	protected void initToolView(Context context, RemoteViews views) {
		initCameraForComputerView(context,views,R.id.widget_camera_for_computer, DesktopListenerActivity.WidgetActionFrom.SINGLE_WIDGET);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.widget_camera_for_computer;
	}

	@Override
	protected String getWidgetStatusKey() {
		// Key in the shared config preferences; reusing another widget's key would tie the two
		// widgets' enabled flags together.
		return "isCameraForComputerWidgetRun";
	}



}
