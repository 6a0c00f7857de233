/*
 * Hands out one shared monitor object per document guid from a singleton, so callers can
 * synchronize on it; each entry is created on first request and kept.
 */
package cn.lormeza.sdk.util2;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class WizGlobalLocker {
	
	
	private final static WizGlobalLocker mInstance = new WizGlobalLocker();
	private ConcurrentMap mLockObjects = new ConcurrentHashMap();
	
	/**
	 * Synchronized so the check and the insert are atomic and concurrent callers get the same
	 * object.
	 */
	private synchronized Object getLockObject(String guid){
		
		if(mLockObjects.containsKey(guid)){
			return mLockObjects.get(guid);
		}else{
			Object lockObj = new Object();
			mLockObjects.put(guid, lockObj);
			return lockObj;
		}
		
	}
	
	public static Object getDocumentLockObject(String documentGuid){
		return mInstance.getLockObject(documentGuid);
	}
	
}
