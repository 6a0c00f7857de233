/*
 * Logs to logcat behind a level threshold and appends stack traces and exceptions to a text file
 * per app version, in a "logs" folder under the app's external files directory. Each file entry
 * starts with a header holding a title and the current time. A private-deployment flag comes next,
 * then, for an XmlRpcFault, its error code. Entries written through the synchronized
 * appendDivideLineToLogFile take its lock one at a time. A new file begins with device
 * information. A file over 128 KB is deleted the next time it is looked up, so the log starts
 * over.
 */
package cn.lormeza.sdk.util2;

import android.content.Context;
import android.text.TextUtils;

import cn.lormeza.sdk.api.WizLogger;
import cn.lormeza.sdk.api.WizSDK;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;

import redstone.xmlrpc.XmlRpcFault;

public final class Logger {
    /**
     * 1 equals VERBOSE, so every level passes its check and all five logcat methods print. A value
     * of 4 would let only w and e through.
     */
    public static final int LOG_LEVEL = 1;
    private static final String LOG_FILE_NAME = "Log";
    private static final int VERBOSE = 1;
    private static final int DEBUG = 2;
    private static final int INFO = 3;
    private static final int WARN = 4;
    private static final int ERROR = 5;

    private Logger() {
    }

    public static void e(String tag, String msg) {
        if (ERROR >= LOG_LEVEL) {
            android.util.Log.e(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (WARN >= LOG_LEVEL) {
            android.util.Log.w(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (INFO >= LOG_LEVEL) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (DEBUG >= LOG_LEVEL) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (VERBOSE >= LOG_LEVEL) {
            android.util.Log.v(tag, msg);
        }
    }

    public static void printStackTraceToFile(Context context, Thread thread, String msg) {
        if (null != context && thread != null) {
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(msg)) {
                sb.append(msg + "\n");
            }
            // Adds the private-deployment line, or nothing when no server address is set for the
            // current user.
            sb.append(isPrivateAddress(context));
            sb.append(getStackTraceString(thread));

            String info = sb.toString();
            appendDivideLineToLogFile(context, "StackTrace", "", info);
        }
    }

    private static String getStackTraceString(Thread thread) {
        StringBuilder sb = new StringBuilder();

        StackTraceElement[] stacks = thread.getStackTrace();
        for (StackTraceElement st : stacks) {
            // Each frame becomes one line such as "com.example.A.run(A.java:42)".
            sb.append(st.getClassName() + "." + st.getMethodName() + "(" + st.getFileName() + ":" + st.getLineNumber() + ")\n");
        }

        return sb.toString();
    }

    public static void printExceptionToFile(Context context, Throwable ex) {
        if (null != context && ex != null) {
            // The trace also goes to standard error before the file is written.
            ex.printStackTrace();
            String privateAddress = isPrivateAddress(context);
            String xmlRpcError = isXmlRpcError(ex);
            String exceptionStr = getExceptionStr(ex);

            String exception = privateAddress + xmlRpcError + exceptionStr;

            if (!TextUtils.isEmpty(exceptionStr)) {
                appendDivideLineToLogFile(context, "Exception", "", exception);
            }
        }
    }

    public static void printExceptionToFile(Throwable ex) {
        // Uses the context kept by WizSDK. When it is null, the overload below writes nothing.
        Context context = WizSDK.getApplicationContext();
        printExceptionToFile(context, ex);
    }

    private static String isXmlRpcError(Throwable ex) {
        StringBuilder sb = new StringBuilder();
        if (ex instanceof XmlRpcFault) {
            XmlRpcFault xmlRpcFault = (XmlRpcFault)ex;
            sb.append("XmlRpcFaultErrorCode=").append(xmlRpcFault.getErrorCode()).append("\n");
        }
        return sb.toString();
    }

    private static String isPrivateAddress(Context ctx) {
        String userId = WizAccountSettings.getUserId(ctx);
        // A non-empty server address stored for this user is taken to mean a private deployment.
        String serverAddress = WizSystemSettings.getServerAddress(userId, "");
        // 私有部署。
        if (!TextUtils.isEmpty(serverAddress)) {
            return "isPrivateDeployment=true\n";
        } else {
            return "";
        }
    }

    private static String getExceptionStr(Throwable ex) {
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // printStackTrace already writes the cause chain as "Caused by" sections. The loop then
        // adds a separate full trace for each cause, walking getCause until null.
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();

        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        // Closing flushes the PrintWriter into the StringWriter, so the text is complete when
        // read.
        printWriter.close();
        return writer.toString();
    }

    private synchronized static void appendDivideLineToLogFile(Context ctx, String title, String tip, String msg) {
        if (null != ctx) {
            final StringBuilder sb = new StringBuilder();
            // The header looks like "=========Exception : <time>=========".
            sb.append("=========").append(title).append(" : ").append(TimeUtil.getCurrentSQLDateTimeString())
                    .append("=========\n");
            if (!TextUtils.isEmpty(tip)) {
                sb.append(tip).append(" : ");
            }
            sb.append(msg);

            appendStrToExceptionLogFile(ctx, sb);
        }
    }

    public static File getExceptionLogFile(Context context) {
        return getLogFile(context, LOG_FILE_NAME);
    }

    private static File getLogFile(Context context, String fileName) {
        File baseDir = context.getExternalFilesDir(null);
        // 兼容处理，删除旧位置的日志文件。
        deleteOldLogFile(baseDir);
        File logDirectory = getLogsDir(baseDir);
        // The version code is appended to "Log", so each app version writes its own file.
        File logFile = new File(logDirectory, fileName + WizLogger.getVersionCode(context));

        // 日志大小超过128K时删除。
        if (logFile.exists() && FileUtils.sizeOf(logFile) > 1024 * 128) {
            logFile.delete();
        }

        return logFile;
    }

    private static File getLogsDir(File baseDir) {
        File logDirectory = new File(baseDir, "logs");
        if (!logDirectory.exists()) {
            logDirectory.mkdirs();
        }
        return logDirectory;
    }

    private static void deleteOldLogFile(File baseDir) {
        File oldLogFile = new File(baseDir, LOG_FILE_NAME);
        if (oldLogFile.exists()) {
            oldLogFile.delete();
        }
    }

    private static void addDeviceInfoToFile(Context ctx, File file) {
        appendStrToFile(file, WizLogger.getDeviceInfosString(ctx));
    }

    private static void appendStrToFile(Context ctx, CharSequence data, File file) {
        // Device information is written only when the file is new, so it heads each fresh log.
        if (!file.exists()) {
            addDeviceInfoToFile(ctx, file);
        }
        appendStrToFile(file, data);
    }

    public static void appendStrToExceptionLogFile(Context ctx, CharSequence data) {
        File file = getExceptionLogFile(ctx);
        appendStrToFile(ctx, data, file);
    }

    // 将字符串追加到文件中。
    private static void appendStrToFile(File file, CharSequence data) {
        // With append true, data goes to the end of the file. A missing file is created together
        // with any missing parent folders.
        try {
            // org.apache.commons.io.FileUtils.write()有打开关闭功能。
            FileUtils.write(file, data, Charset.forName("UTF-8"), true);
        } catch (IOException e) {
            // Failures are only printed, so logging never throws to its caller.
            e.printStackTrace();
        }
    }
}
