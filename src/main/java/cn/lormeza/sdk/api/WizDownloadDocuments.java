package cn.lormeza.sdk.api;

import android.content.Context;

import cn.lormeza.sdk.api.WizObject.WizDataStatus;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.util.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the data of chosen notes one after another on a background thread. A note already
 * queued is not queued again; notes with local changes, or whose data is here and unchanged on the
 * server, are skipped. The download stores the note through the database, which tells the lists.
 */
public class WizDownloadDocuments {
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    private static final Set<String> sQueued = new HashSet<>();

    public static void addDownloadActions(Context ctx, final String userId, final String kbGuid, List<WizDocument> documents) {
        if (documents == null)
            return;
        final Context appContext = ctx.getApplicationContext();
        for (WizDocument doc : documents) {
            final String guid = doc.guid;
            final String key = userId + "/" + kbGuid + "/" + guid;
            synchronized (sQueued) {
                if (!sQueued.add(key))
                    continue;
            }
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        download(appContext, userId, kbGuid, guid);
                    } catch (Exception e) {
                        Logger.printExceptionToFile(e);
                    } finally {
                        synchronized (sQueued) {
                            sQueued.remove(key);
                        }
                    }
                }
            });
        }
    }

    private static void download(Context ctx, String userId, String kbGuid, String guid) throws Exception {
        WizDatabase db = WizDatabase.getDb(ctx, userId, kbGuid);
        WizDocument doc = db.getDocumentByGuid(guid);
        if (doc == null || doc.localChanged != 0)
            return;
        if (doc.serverChanged == 0 && doc.getDocumentStatus(ctx, userId) != WizDataStatus.DOWNLOADDATA)
            return;
        WizKSXmlRpcServer.getInstance(kbGuid).downloadDocumentData(doc, null);
    }
}
