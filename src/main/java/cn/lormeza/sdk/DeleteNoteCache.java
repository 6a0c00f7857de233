/*
 * A background thread that deletes the cache directory of each queued document, oldest first, one
 * per loop pass. When the queue is empty it sleeps one second between checks. clearAllNoteCache
 * ends the loop after the current step, and the thread then deletes the whole cache root.
 * startThread keeps one live instance in a static field, returning it while alive and creating a
 * new one once it has finished.
 */
package cn.lormeza.sdk;

import android.content.Context;

import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.util.FileUtil;

import java.util.ArrayList;

public class DeleteNoteCache extends Thread {

	private ArrayList<WizDocument> mDocuments;
	private static DeleteNoteCache mDeleteThread;
	private Context mContext;

	public DeleteNoteCache(Context ctx) {
		mContext = ctx;
		mDocuments = new ArrayList<WizDocument>();
	}

	/**
	 * Synchronized because callers add from other threads while run reads and removes.
	 */
	public synchronized void addAction2Cache(WizDocument doc) {
		if (mDocuments == null) {
			mDocuments = new ArrayList<WizDocument>();
		}
		mDocuments.add(doc);
	}

	private synchronized WizDocument getAction() {
		if (mDocuments == null) {
			mDocuments = new ArrayList<WizDocument>();
		}
		WizDocument doc = null;
		// Peeks at the head without removing it; the entry is removed only after its deletion
		// attempt.
		if (mDocuments.size() >= 1) {
			doc = mDocuments.get(0);
		}
		return doc;
	}

	private synchronized void removeAction(WizDocument doc) {
		mDocuments.remove(doc);
	}

	/**
	 * Volatile so a write from another thread is seen by the run loop.
	 */
	private volatile boolean mClearAllCacheData;

	public void clearAllNoteCache() {
		mClearAllCacheData = true;
	}

	@Override
	public void run() {
		super.run();
		while (!mClearAllCacheData) {
			WizDocument document = getAction();
			if (document == null) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				continue;
			}
			try {
				String cachePath = document.getNotePath(mContext, false);
				FileUtil.deleteDirectory(cachePath);
			} catch (Exception e) {
			}
			// Removed even when deletion throws, so a document that always fails is not retried in a
			// tight loop.
			removeAction(document);
		}
		// Documents still queued are not handled one by one; the whole cache root is deleted
		// instead.
		String cachePath = FileUtil.getCacheRootPath(mContext);
		FileUtil.deleteDirectory(cachePath);
	}

	public static DeleteNoteCache startThread(Context ctx) {
		// After a clear, the old thread has ended, so a later call starts a fresh thread with an
		// empty queue.
		if (mDeleteThread == null || !mDeleteThread.isAlive()) {
			mDeleteThread = new DeleteNoteCache(ctx);
			mDeleteThread.start();
		}
		return mDeleteThread;
	}
}
