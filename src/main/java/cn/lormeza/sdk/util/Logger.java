/*
 * Wraps android.util.Log with level checks and appends exception and debug text to a per-version
 * log file in the app's external files directory. Console output goes through e, w, i, d and v.
 * File writes go through appendDivideLineToLogFile, which puts a timestamped header line before
 * each entry and passes it to appendStrToExceptionLogFile. That method resolves the file with
 * getLogFile, which also deletes a file left at an older location and deletes the current file
 * once it passes 128 KB. If the file does not exist yet, a device header is written before the
 * entry is appended.
 */
package cn.lormeza.sdk.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.lormeza.sdk.api.WizLogger;
import cn.lormeza.sdk.api.WizSDK;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;

public final class Logger {

	private Logger() {
	}

	private static final String LOG_FILE_NAME = "Log";
	/**
	 * Messages at or above this level are logged. At 1 (VERBOSE), every level from v through e
	 * passes the check and reaches Log.
	 */
	public static final int LOG_LEVEL = 1;

	private static final int VERBOSE = 1;
	private static final int DEBUG = 2;
	private static final int INFO = 3;
	private static final int WARN = 4;
	private static final int ERROR = 5;

	public static void e(String tag, String content) {
		if (ERROR >= LOG_LEVEL) {
			Log.e(tag, content);
		}
	}

	public static void w(String tag, String content) {
		if (WARN >= LOG_LEVEL) {
			Log.w(tag, content);
		}
	}

	public static void i(String tag, String content) {
		if (INFO >= LOG_LEVEL) {
			Log.i(tag, content);
		}
	}

	public static void d(String tag, String content) {
		if (DEBUG >= LOG_LEVEL) {
			Log.d(tag, content);
		}
	}

	/** The caller's class, method and line (and a message), at debug level. */
	public static void printDebugInfo(String msg) {
		// Frame 0 is this method and frame 1 is its caller. When the no-argument overload
		// delegates with null, frame 1 is that overload, so index 2 reaches the real caller.
		StackTraceElement caller = new Throwable().getStackTrace()[msg == null ? 2 : 1];
		d(caller.getClassName(), caller.getMethodName() + ":" + caller.getLineNumber() + (msg == null ? "" : " " + msg));
	}

	public static void printDebugInfo() {
		printDebugInfo(null);
	}

	/** The caller's class, method and line, written to the log file. */
	public static void printDebugInfoToFile() {
		// Frame 1 is the method that called this one.
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		printStringToFile(caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber());
	}

	public static void v(String tag, String content) {
		if (VERBOSE >= LOG_LEVEL) {
			Log.v(tag, content);
		}
	}

	private static String getStackTraceString(Thread thread) {
		StringBuilder builder = new StringBuilder();
		for (StackTraceElement element : thread.getStackTrace()) {
			builder.append(element.getClassName()).append(".")
					.append(element.getMethodName()).append("(")
					.append(element.getFileName()).append(":")
					.append(element.getLineNumber()).append(")\n");
		}
		return builder.toString();
	}

	/**
	 * Does nothing for a null context or throwable. Otherwise the trace is printed to standard
	 * error before the file entry is written.
	 */
	public static void printExceptionToFile(Context context, Throwable e) {
		if ((context == null) || (e == null))
			return;
		e.printStackTrace();

		String str = isXmlRpcError(e) + getExceptionStr(e);
		if (TextUtils.isEmpty(str))
			return;

		appendDivideLineToLogFile(context, "Exception", "", str);
	}
	
	public static void printStringToFile(String str) {
		appendDivideLineToLogFile(WizSDK.getApplicationContext(), "Exception", "js", str);
	}

	public static void printExceptionToFile(Throwable e) {
		printExceptionToFile(WizSDK.getApplicationContext(), e);
	}

	private static String isXmlRpcError(Throwable t) {
		StringBuilder builder = new StringBuilder();
		return builder.toString();
	}

	/**
	 * Prints the throwable's trace and then each cause in turn into one string.
	 */
	public static String getExceptionStr(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);

		Throwable cause = e.getCause();
		while (cause != null) {
			cause.printStackTrace(pw);
			cause = cause.getCause();
		}
		pw.close();
		return sw.toString();
	}

	/**
	 * Synchronized on the class, so concurrent entries arriving through this method are appended
	 * one at a time rather than interleaved. A null context writes nothing.
	 */
	private synchronized static void appendDivideLineToLogFile(
			Context context, String filter, String head, String content) {
		if (context == null)
			return;
		StringBuilder builder = new StringBuilder();
		builder.append("=========").append(filter).append(" : ")
				.append(TimeUtil.getCurrentStringWithSqlPattern())
				.append("=========\n");
		if (!TextUtils.isEmpty(head)) {
			builder.append(head).append(" : ");
		}
		builder.append(content);
		appendStrToExceptionLogFile(context, builder);
	}

	public static File getExceptionLogFile(Context context) {
		return getLogFile(context, LOG_FILE_NAME);
	}

	/**
	 * The file name is the base name plus the app's version code, so each version writes its own
	 * log. Once a file grows past 128 KB (131072 bytes), it is deleted and the next append starts
	 * a fresh file.
	 */
	private static File getLogFile(Context context, String fileName) {
		File f = context.getExternalFilesDir(null);
		// Removes a file with the bare base name that sits directly in the external files
		// directory, outside the logs folder.
		deleteOldLogFile(f);
		File destFile = getLogsDir(f);
		File logFile = new File(destFile, fileName
				+ WizLogger.getVersionCode(context));
		if (logFile.exists()) {
			long length = FileUtil.sizeOf(logFile);
			if (length > 128L * 1024) {
				logFile.delete();
			}
		}
		return logFile;
	}

	private static File getLogsDir(File f) {
		File destFile = new File(f, "logs");

		if (!destFile.exists()) {
			destFile.mkdirs();
		}
		return destFile;
	}

	private static void deleteOldLogFile(File f) {
		File file = new File(f, LOG_FILE_NAME);
		if (file.exists())
			file.delete();
	}

	private static void addDeviceInfoToFile(Context context, File logFile) {
		StringBuilder builder = new StringBuilder();
		builder.append("Device Name : ").append(Build.MODEL).append("\n");
		builder.append("Device Version : ").append(Build.VERSION.RELEASE)
				.append("\n");
		builder.append("Client Version : ")
				.append(WizLogger.getVersionName(context)).append("\n");
		builder.append("---------------------------\n");
		appendStrToFile(logFile, builder);
	}

	private static void appendStrToFile(Context context, CharSequence text,
			File destFile) {
		// A missing file, including one just deleted for size, first gets the device and client
		// version header.
		if (!destFile.exists())
			addDeviceInfoToFile(context, destFile);
		appendStrToFile(destFile, text);
	}

	public static void appendStrToExceptionLogFile(Context context,
			CharSequence text) {
		// getExceptionLogFile runs before the existence check, so any size-based delete happens
		// first and the header is then written again.
		appendStrToFile(context, text, getExceptionLogFile(context));
	}

	private static void appendStrToFile(File file, CharSequence sb) {
		try {
			// Appends the text as UTF-8. An IOException is only printed, so a failed write does
			// not throw to the caller.
			FileUtils.write(file, sb, Charset.forName("UTF-8"), true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
