package cn.lormeza.note.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the app's started services. None of them is bound.
 */
public abstract class WizService extends Service {

	/**
	 * Told of each new clipboard text. Listeners add and remove themselves from any thread.
	 */
	public static final List<OnClipboardTextChange> TEXTCHANGELISTENERS = new CopyOnWriteArrayList<OnClipboardTextChange>();

	public interface OnClipboardTextChange {
		void onTextChange(String text);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
