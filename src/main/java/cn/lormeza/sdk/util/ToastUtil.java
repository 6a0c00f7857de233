/*
 * Shows toasts from plain text, string resources, or a format resource with arguments. Each
 * resource overload resolves its text with getString and hands it to the CharSequence overload.
 * The InThread variants post the same call to a handler on the main looper, so any thread can call
 * them; the toast appears later, when the runnable runs.
 */
package cn.lormeza.sdk.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ToastUtil {

    /**
     * Bound to the main looper when the class loads, so posted runnables always run on the UI
     * thread, whatever thread posts them.
     */
    private static Handler mUIHandler = new Handler(Looper.getMainLooper());

    public static void showLongToast(Context context, CharSequence content) {
        Toast.makeText(context, content, Toast.LENGTH_LONG).show();
    }

    public static void showLongToast(Context context, int res) {
        showLongToast(context, context.getString(res));
    }

    /**
     * The resource string is the String.format pattern, and values fill its placeholders in order.
     */
    public static void showLongToast(Context context, int format, Object... values) {
        showLongToast(context, String.format(context.getString(format), values));
    }

    public static void showShortToast(Context context, CharSequence content) {
        Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToast(Context context, int res) {
        showShortToast(context, context.getString(res));
    }

    public static void showShortToast(Context context, int format, Object... values) {
        showShortToast(context, String.format(context.getString(format), values));
    }

    /**
     * Each resource id is turned into its string in order and used as a format argument, e.g. ids
     * for "A" and "B" with pattern "%1$s and %2$s" give "A and B".
     */
    public static void showShortToastFormatWithStrResIds(Context context, int format, int... resIds) {
        List<String> values = new ArrayList<>();

        for (int res : resIds) {
            values.add(context.getString(res));
        }

        // toArray() yields an Object[], which String.format takes as its varargs array, so each
        // string fills one placeholder.
        showShortToast(context, String.format(context.getString(format), values.toArray()));
    }

    /**
     * The method returns at once, and the text is captured and shown once the main thread runs the
     * posted runnable.
     */
    public static void showLongToastInThread(final Context context, final CharSequence text) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                showLongToast(context, text);
            }
        });
    }

    /**
     * Both resource lookup and formatting happen on the main thread when the runnable runs, not on
     * the calling thread.
     */
    public static void showLongToastInThread(final Context context, final int format, final Object... values) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                showLongToast(context, format, values);
            }
        });
    }

    public static void showLongToastInThread(final Context context, final int res) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                showLongToast(context, res);
            }
        });
    }

    public static void showShortToastInThread(final Context context, final CharSequence text) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                showShortToast(context, text);
            }
        });
    }

    public static void showShortToastInThread(final Context context, final int res) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                showShortToast(context, res);
            }
        });
    }

    public static void showShortToastInThread(final Context context, final int format, final Object... values) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                showShortToast(context, format, values);
            }
        });
    }

}
