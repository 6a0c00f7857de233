/*
 * Hands out one shared monitor object per guid, for use in synchronized blocks on the same
 * document.
 */
package cn.lormeza.sdk.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class WizGlobalLocker {

    private static final WizGlobalLocker mInstance = new WizGlobalLocker();

    private ConcurrentMap<String, Object> mLockObjects = new ConcurrentHashMap<String, Object>();

    /**
     * Synchronized, so the check and the put happen as one step; the same guid always gets the
     * same object, and entries stay.
     */
    synchronized  private Object getLockObject(String guid) {
        if (mLockObjects.containsKey(guid)) {
            return mLockObjects.get(guid);
        } else {
            Object object = new Object();
            mLockObjects.put(guid, object);
            return object;
        }
    }

    public static Object getDocumentLockObject(String guid) {
        return mInstance.getLockObject(guid);
    }
}
