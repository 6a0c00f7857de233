/*
 * Runs a method by reflection only once a given Android runtime permission is granted. Each public
 * executeWithCheck* method picks a permission, a request code and a denial message, finds the
 * target method by name and parameter types, and stores a pending task in a static cache keyed by
 * the request code. executeTask then does one of three things: it runs the task, asks the system
 * for the permission, or, when it has already asked, shows a dialog that can open the app's
 * settings. A permission request leaves the task cached, so executeTask must be called again with
 * the same code once the user has answered.
 */
package cn.lormeza.note.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;

import cn.lormeza.note.R;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.util.InputManagerUtil;
import cn.lormeza.sdk.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 访问权限辅助类
 */

public class PermissionUtil {

    /**
     * Each code is both the permission request code and the key of the cached task, so at most one
     * task per permission type is pending.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_MICROPHONE = 2;
    private static final int REQUEST_EXTERNAL_STORAGE = 3;
    private static final int REQUEST_CONTACT = 4;
    private static final int REQUEST_FINGERPRINT = 5;
    private static final int REQUEST_PHONE_STATE = 6;

    /**
     * Example: the camera is not granted and not yet asked for, so the first call requests it and
     * keeps the task. If the user then denies and this is called again with 1, the dialog shows
     * and the task is dropped. When the permission is already granted, the method runs at once.
     */
    public static void executeTask(int requestCode) {
        //已授权则执行；已询问过则显示提示对话框；否则请求权限
        ExecutableTask executableTask = mTaskCache.get(requestCode);
        if (executableTask == null) {
            // If no task is pending for this code, for instance because it has already run or been
            // dropped, nothing happens.
            return;
        }
        if (executableTask.granted()) {
            executableTask.execute();
            mTaskCache.remove(requestCode);
        } else {
            if (executableTask.asked) {
                executableTask.showDialog();
                mTaskCache.remove(requestCode);
            } else {
                executableTask.requestPermission();
                executableTask.asked = true;
            }
        }
    }

    private static void executeWithCheckPermission(Activity activity, String permission, int requestCode, int deny, final Object object, Class targetClass, final String methodName, Class[] paramClasses, final Object... params) {
        Method method;
        try {
            // getDeclaredMethod finds methods declared on targetClass itself, private ones
            // included, but not inherited ones. A null paramClasses looks up a method with no
            // parameters.
            method = paramClasses == null ? targetClass.getDeclaredMethod(methodName) : targetClass.getDeclaredMethod(methodName, paramClasses);
        } catch (NoSuchMethodException e) {
            Logger.printExceptionToFile(e);
            // An unknown method is only logged; no permission is requested and nothing runs.
            return;
        }
        InputManagerUtil.hideSoftInputWindow(activity);
        if (!method.isAccessible()) {
            // Lets execute invoke private methods.
            method.setAccessible(true);
        }

        ExecutableTask executableTask = new ExecutableTask(activity, permission, requestCode, deny, object, method, params);
        // Replaces any task still pending under the same request code.
        mTaskCache.append(requestCode, executableTask);
        executeTask(requestCode);
    }

    public static void executeWithCheckCamera(Activity activity, final Object object, Class targetClass, final String methodName, Class[] paramClasses, final Object... params) {
        executeWithCheckPermission(activity, Manifest.permission.CAMERA, REQUEST_CAMERA, R.string.permission_camera_deny, object, targetClass, methodName, paramClasses, params);
    }

    public static void executeWithCheckRecord(Activity activity, final Object object, Class targetClass, final String methodName, Class[] paramClasses, final Object... params) {
        executeWithCheckPermission(activity, Manifest.permission.RECORD_AUDIO, REQUEST_MICROPHONE, R.string.permission_microphone_deny, object, targetClass, methodName, paramClasses, params);
    }

    public static void executeWithCheckExternal(Activity activity, final Object object, Class targetClass, final String methodName, Class[] paramClasses, final Object... params) {
        executeWithCheckPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_EXTERNAL_STORAGE, R.string.permission_storage_deny, object, targetClass, methodName, paramClasses, params);
    }

    public static void executeWithCheckExternal(Activity activity, final Object object, java.lang.reflect.Method method, final Object... params) {
        // Splits the Method into its declaring class, name and parameter types, then looks it up
        // again through the class-based overload.
        executeWithCheckExternal(activity, object, method.getDeclaringClass(), method.getName(), method.getParameterTypes(), params);
    }

    public static void executeWithCheckFinger(Activity activity, final Object object, java.lang.reflect.Method method, final Object... params) {
        executeWithCheckFinger(activity, object, method.getDeclaringClass(), method.getName(), method.getParameterTypes(), params);
    }

    public static void executeWithCheckContact(Activity activity, final Object object, Class targetClass, final String methodName, Class[] paramClasses, final Object... params) {
        executeWithCheckPermission(activity, Manifest.permission.READ_CONTACTS, REQUEST_CONTACT, R.string.permission_storage_deny, object, targetClass, methodName, paramClasses, params);
    }

    public static void executeWithCheckFinger(Activity activity, final Object object, Class targetClass, final String methodName, Class[] paramClasses, final Object... params) {
        executeWithCheckPermission(activity, Manifest.permission.USE_FINGERPRINT, REQUEST_FINGERPRINT, R.string.permission_storage_deny, object, targetClass, methodName, paramClasses, params);
    }

    public static void executeWithCheckPhoneState(Activity activity, final Object object, Class targetClass, final String methodName, Class[] paramClasses, final Object... params) {
        executeWithCheckPermission(activity, Manifest.permission.READ_PHONE_STATE, REQUEST_PHONE_STATE, R.string.permission_phone_state_deny, object, targetClass, methodName, paramClasses, params);
    }

    /**
     * Holds each pending task, and with it the Activity, until the task runs or its dialog is
     * shown.
     */
    private static SparseArray<ExecutableTask> mTaskCache = new SparseArray<>();

    private static class ExecutableTask {
        private Activity activity;
        private String permission;
        private int requestCode;
        private int messageResId;
        private Object object;
        private Method method;
        private Object[] args;
        /**
         * Set after the first permission request, so the next call on a denied permission shows
         * the dialog instead of asking again.
         */
        private boolean asked;


        ExecutableTask(Activity activity, String permission, int requestCode, int messageResId, Object object, Method method, Object... args) {
            this.activity = activity;
            this.permission = permission;
            this.requestCode = requestCode;
            this.messageResId = messageResId;
            this.object = object;
            this.method = method;
            this.args = args;
            asked = false;
        }

        void execute() {
            try {
                // Failures of the invoked method are only printed, and executeTask removes the
                // task afterwards regardless.
                method.invoke(object, args);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        boolean granted() {
            return ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }

        void showDialog() {
            // The second listener closes the dialog and opens this app's detail page in system
            // settings; the first one only closes it.
            WizDialogHelper.showTwoOkCancelWizDialog(activity, messageResId, new WizDialogHelper.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ExecutableTask.this.permission.equals(Manifest.permission.READ_PHONE_STATE);
                            dialog.cancel();
                        }
                    },
                    new WizDialogHelper.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            WizLocalMisc.openSettingsAppDetail(ExecutableTask.this.activity);
                        }
                    });
        }

        void requestPermission() {
            // The request code comes back with the user's answer, so it can be passed to
            // executeTask to resume this task.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    // ---- The older form (a Method) the older editors call.
    public static void executeWithCheckCamera(Activity activity, final Object object, java.lang.reflect.Method method, final Object... params) {
        // Same decomposition as the Method overload for external storage, routed to the camera
        // check.
        executeWithCheckCamera(activity, object, method.getDeclaringClass(), method.getName(), method.getParameterTypes(), params);
    }

    public static void executeWithCheckRecord(Activity activity, final Object object, java.lang.reflect.Method method, final Object... params) {
        executeWithCheckRecord(activity, object, method.getDeclaringClass(), method.getName(), method.getParameterTypes(), params);
    }
}
