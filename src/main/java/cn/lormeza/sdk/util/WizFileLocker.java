/*
 * Gives each file path a ReentrantLock kept in a static map shared by all instances. lockFile
 * blocks until the lock is held and returns a handle, and unlock() on that handle releases it.
 * Calls nest on the same thread, and each lock must be released by the thread that took it. Locks
 * stay in the map once made.
 */
package cn.lormeza.sdk.util;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WizFileLocker {
    private String mFileName;
    private static Map<String, Lock> mLockObjectMap;

    static {
        mLockObjectMap = new ConcurrentHashMap<String, Lock>();
    }

    public WizFileLocker(String fileName) {
        mFileName = fileName;
    }

    /**
     * A lock is created only under the map's monitor after a second lookup, so two threads racing
     * on a new path end up with the same lock.
     */
    static  void lock(String fileName) {
        Lock lockObject = mLockObjectMap.get(fileName);
        if (lockObject != null) {
            lockObject.lock();
        } else {
            synchronized (mLockObjectMap) {
                lockObject = mLockObjectMap.get(fileName);
                if (lockObject == null) {
                    lockObject = new ReentrantLock();
                    mLockObjectMap.put(fileName, lockObject);
                }
            }
            lockObject.lock();
        }
    }

    /**
     * Releasing from a thread that does not hold the lock throws IllegalMonitorStateException,
     * which is caught and printed here instead of reaching the caller.
     */
    static void unlock(String fileName) {
        try {
            Lock lockObject = mLockObjectMap.get(fileName);
            if (lockObject != null) {
                lockObject.unlock();
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public static WizFileLocker lockFile(String fileName) {
        lock(fileName);
        return new WizFileLocker(fileName);
    }

    /**
     * Keyed by absolute path, so a File and a String name the same lock only if the strings are
     * equal.
     */
    public static WizFileLocker lockFile(File file) {
        return lockFile(file.getAbsolutePath());
    }

    public void unlock() {
        unlock(mFileName);
    }
}
