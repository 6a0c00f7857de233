/*
 * Helpers that hand work to other apps: they build ACTION_VIEW intents for a local file or a URL
 * and check through the package manager that some activity can handle them, or build an explicit
 * ACTION_SEND text share, then start the intent. Launches go through startOutsideActivity, which
 * adds the new-task flag when the context is not an Activity. A separate check reads the system
 * "always finish activities" setting through the SDK's application context.
 */
package cn.lormeza.sdk.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import cn.lormeza.sdk.api.WizSDK;

import java.io.File;

public class SystemAppUtil {
	
	/**
	 * Checked exception thrown by the view launchers when no installed activity resolves the
	 * intent, so callers must handle the no-handler case.
	 */
	public static class IntentNotAvailableException extends Exception{
		private static final long serialVersionUID = -929521907582659714L;
	};
	
	/**
	 * 判断'不保留活动'选项是否打开
	 */
	public static boolean isAlwaysFinishActivitiesOptionEnabled(){
		
		Context context = WizSDK.getApplicationContext();
		
		// A missing setting falls back to 0, so the option reads as off unless the stored value is
		// exactly 1.
		int alwaysFinishActivitiesInt = Settings.System.getInt(context.getContentResolver(),  
		        getAlwaysFinishActivitesKey(), 
		        0);
		
		return alwaysFinishActivitiesInt == 1;
	}
	
	/**
	 * Both branches yield the same key, so the result does not vary with the SDK level.
	 */
	private static String getAlwaysFinishActivitesKey(){
		
		String stringResKey = null;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){
			stringResKey = "always_finish_activities";
		}else{
			
			// 基于所有老版本 - 不保留活动
			stringResKey = "always_finish_activities";
		}
		
		return stringResKey;
	}
	
	/**
	 * 使用系统应用打开文件
	 * 
	 * @param file
	 *            需要打开的文件
	 * @throws IntentNotAvailableException 
	 */
	public static void startViewFileActivity(Context context,File file ) throws IntentNotAvailableException{
		
		Uri uri = Uri.fromFile(file);
		// Any dots in the extension are removed, since MimeTypeMap looks up bare extensions such
		// as "pdf".
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtil.getFileExtensionByFile(file).replaceAll("\\.", ""));
		
		Intent intent = getViewFileIntent(context, uri, mimeType);
		startOutsideActivity(context, intent);
		
	}
	
	
	private static Intent getViewFileIntent(Context context,Uri fileUri, String mimeType) throws IntentNotAvailableException {
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(fileUri, mimeType);
		
		return checkIntentAvailable(context,intent);
	}
	
	/**
	 * 启动浏览器
	 * 
	 * @param path
	 *            浏览的URL路径
	 * @throws IntentNotAvailableException 
	 */
	public static void startBrowserActivity(Context context,String path) throws IntentNotAvailableException {
		
		Intent intent = getBrowserIntent(context, path);
		startOutsideActivity(context, intent);
	}
	
	private static Intent getBrowserIntent(Context context,String url) throws IntentNotAvailableException {
		
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		return checkIntentAvailable(context,intent);
	}
	
	private static Intent checkIntentAvailable(Context context,Intent intent) throws IntentNotAvailableException{
		// resolveActivity returns null when no installed activity matches, so the failure surfaces
		// as a checked exception before startActivity is called.
		ComponentName componentName = intent.resolveActivity(context.getPackageManager());
		if(componentName == null){
			// 无可用的意图
			throw new IntentNotAvailableException();
		}
		
		return intent;
	}
	
	private static void startOutsideActivity(Context context,Intent intent){
		if(context instanceof Activity){
			context.startActivity(intent);
		}else{
			// Starting an activity from a non-Activity context such as the application context
			// requires a new task, and Android rejects the call without this flag.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	
	public static void startSendTextActivity(Context context,String title,String subject,String text,ResolveInfo resolveInfo){
		
		Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TITLE, title);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        
        // The explicit package and class from resolveInfo send the share straight to one app, with
        // no chooser and no availability check.
        intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
		startOutsideActivity(context, intent);
	}
	
}
