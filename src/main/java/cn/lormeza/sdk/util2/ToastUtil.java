/*
 * Shows short or long toasts from a plain message, a string resource, or a resource used as a
 * String.format pattern. The direct methods show the toast on the calling thread. The InThread
 * variants post the same call to a handler on the main looper, so they can be used from background
 * threads. Format arguments come either as objects or, in one method, as further string resource
 * ids that are resolved first.
 */
package cn.lormeza.sdk.util2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ToastUtil {
	
	/**
	 * Bound to the main looper at class load, so posted runnables run on the UI thread whatever
	 * thread posts them.
	 */
	private static Handler mUIHandler = new Handler(Looper.getMainLooper());
	
	public static void showLongToast(Context context,CharSequence message){
		
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		
	}
	
	public static void showLongToast(Context context, int resId) {
		showLongToast(context, context.getString(resId));
	}
	
	public static void showLongToast(Context context, int resId, Object... args) {
		// The resource string is the format pattern, and String.format throws when the pattern
		// needs more arguments than are given.
		String msg = String.format(context.getString(resId), args);
		showLongToast(context, msg);
	}
	
	public static void showShortToast(Context context,CharSequence message){
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	
	public static void showShortToast(Context context, int resId) {
		showShortToast(context, context.getString(resId));
	}
	
	public static void showShortToast(Context context, int resId, Object... args) {
		String msg = String.format(context.getString(resId), args);
		showShortToast(context,msg);
	}
	
	public static void showShortToastFormatWithStrResIds(Context context, int strResId, int... strResArgIds) {

		List<String> argsId = new ArrayList<String>();
		for(int id : strResArgIds){
			String localizedString = context.getString(id);
			argsId.add(localizedString);
		}
		
		// toArray yields an Object[] that is passed as the varargs array, so each resolved string
		// fills one placeholder: pattern "%1$s to %2$s" with two ids gives both localized strings
		// in order.
		String msg = String.format(context.getString(strResId), argsId.toArray());
		showShortToast(context,msg);
	}
	
	/**
	 * 在线程中切换到UI线程并显示长时间的Toast
	 * @param context
	 * @param message
	 */
	public static void showLongToastInThread(final Context context, final CharSequence message){
		
		// The context and message are captured and used later on the main thread, so the context
		// must stay valid until the runnable runs.
		mUIHandler.post(new Runnable() {
			
			@Override
			public void run() {
				showLongToast(context, message);
			}
		});
		
	}
	
	public static void showLongToastInThread(final Context context,final int resId, final Object... args){
		
		mUIHandler.post(new Runnable() {
			
			@Override
			public void run() {
				showLongToast(context, resId, args);
			}
		});
		
	}
	
	public static void showLongToastInThread(final Context context,final int resId){
		
		mUIHandler.post(new Runnable() {
			
			@Override
			public void run() {
				showLongToast(context, resId);
			}
		});
		
	}
	
	/**
	 * 在线程中切换到UI线程并显示短时间的Toast
	 * @param context
	 * @param message
	 */
	public static void showShortToastInThread(final Context context, final CharSequence message) {
		
		mUIHandler.post(new Runnable() {
			
			@Override
			public void run() {
				showShortToast(context, message);
			}
		});
	}
	
	public static void showShortToastInThread(final Context context,final int resId){
		
		mUIHandler.post(new Runnable() {
			
			@Override
			public void run() {
				showShortToast(context, resId);
			}
		});
		
	}
	
	public static void showShortToastInThread(final Context context,final int resId,final Object... args){
		
		mUIHandler.post(new Runnable() {
			
			@Override
			public void run() {
				showShortToast(context, resId, args);
			}
		});
		
	}
	
}
