/*
 * Gives per-path mutual exclusion: lockFile blocks until the calling thread holds a reentrant lock
 * shared by every caller using the same path string, and unlock on the returned object releases
 * it.
 */
package cn.lormeza.sdk.util2;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WizFileLocker {
	
	private static Map<String, Lock> mLockObjectMap = new ConcurrentHashMap<String, Lock>();
	private String mFileName;
	
	public WizFileLocker(String fileName){
		mFileName = fileName;
	}
	
	static void lock(String fileName){
		Lock locker;
		// Lookup and insert run under the map's monitor so two threads cannot create separate
		// locks for one name, and the wait for the lock happens outside that monitor.
		synchronized (mLockObjectMap) {
			locker = mLockObjectMap.get(fileName);
			if(locker == null){
				locker = new ReentrantLock();
				mLockObjectMap.put(fileName, locker);
			}
		}
		locker.lock();
	}
	
	
	static void unlock(String fileName) {
		
		try {
			// ReentrantLock throws when a thread that does not hold the lock calls unlock; that
			// exception is caught and only printed.
			Lock locker = mLockObjectMap.get(fileName);
			if(locker != null){
				locker.unlock();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static WizFileLocker lockFile(String fileName){
		
		lock(fileName);
		return new WizFileLocker(fileName);
	}
	
	public static WizFileLocker lockFile(File file){
		
		String fileName = file.getAbsolutePath();
		return lockFile(fileName);
	}
	
	public void unlock(){
		unlock(mFileName);
	}
	
}
