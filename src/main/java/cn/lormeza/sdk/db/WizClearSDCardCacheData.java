package cn.lormeza.sdk.db;

import android.content.Context;
import android.os.Handler;

import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.api.WizObject.WizKb;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Background thread that deletes cached .ziw note files in the account folder, oldest first, until
 * the requested number of bytes has been freed.
 */
public class WizClearSDCardCacheData extends Thread
{
    public interface ClearSDCardCacheStatus
    {
        public void onStart();
        public void onException(Exception ex);
        public void onEnd();
    }
    
    private HashMap<String, String> mGuid2KbGuid = new HashMap<String, String>(); //key:document's guid, value:document's kbguid
    private HashMap<String, WizDocument> mGuid2Document = new HashMap(); //key:document's guid, value:document
    private TreeMap<Long, File> mFileMap = new TreeMap<Long, File>();
    private ClearSDCardCacheStatus mClearStatus;
    private String mUserId;
    private Context mContext;
    private long mClearSize = 0; //单位：b
    /**
     * Handler() binds to the Looper of the constructing thread, so all callbacks run there.
     * addClearAction must be called from a thread that has a Looper.
     */
    private Handler mHandler = new Handler();
    
    public WizClearSDCardCacheData(Context ctx, String userId)
    {
        mUserId = userId;
        mContext = ctx;
    }
    
    public void run()
    {
        // The thread was created without a Runnable, so this call does nothing.
        super.run();
        this.onStart();
        
        boolean hasDataFile = initNotesFileData();
        if(hasDataFile)
        {
            initDocumentsData();
            onClearSDCardData();
        }
        
        this.onEnd();
    }
    
    private void initDocumentsData()
    {
        WizDatabase personalDb = WizDatabase.getDb(mContext, mUserId, "");
        
        WizKb personalKb = personalDb.getKb();
        // The personal knowledge base is opened with an empty kbGuid, as in getDb above, so its
        // documents are looked up under "".
        personalKb.kbGuid = "";
        
        ArrayList<WizKb> allKbs = personalDb.getAllGroups();
        allKbs.add(personalKb);
        
        for (WizKb wizKb : allKbs)
        {
            String kbGuid = wizKb.kbGuid;
            updateDocuments(kbGuid, mGuid2Document, mGuid2KbGuid);
        }
    }
    
    private void updateDocuments(String kbGuid, HashMap<String, WizDocument> documentMap, HashMap<String, String> kbGuidMap)
    {
        if (kbGuid == null)
        {
            kbGuid = "";
        }
        WizDatabase db = WizDatabase.getDb(mContext, mUserId, kbGuid);
        ArrayList<WizDocument> documents = db.getAllDocuments();
        if (false == WizMisc.isEmptyArray(documents))
        {
            for (WizDocument document : documents)
            {
                if (document != null)
                {
                    String guid = document.guid;
                    documentMap.put(guid, document);
                    kbGuidMap.put(guid, kbGuid);
                }
            }
        }
    }
    
    private boolean initNotesFileData()
    {
        String accountPath = WizAccountSettings.getAccountPath(mContext, mUserId);
        File accountPathFile = new File(accountPath);
        File[] ziws = accountPathFile.listFiles();
        
        if(ziws != null)
        {
            Map<Long, File> fileMap = new HashMap<Long, File>();
            for(File file : ziws)
            {
                String name = file.getAbsolutePath();
                name = FileUtil.extractFileName(name);
                // indexOf > 0 accepts any name containing ".ziw" after its first character.
                if(name.indexOf(".ziw") > 0)
                {
                    //add to file MAP
                    long key = file.lastModified();
                    while (fileMap.containsKey(key))
                    {
                        key++;
                    }
                    fileMap.put((Long)key, file);
                }
            }
            
            this.mFileMap.putAll(fileMap);
            
            if (false == this.mFileMap.isEmpty())
                return true;
        }
        
        return false;
    }
    
    private void onClearSDCardData()
    {
        for(Map.Entry<Long, File> entry : mFileMap.entrySet())
        {
            // The TreeMap iterates by ascending lastModified, so the oldest files go first. A
            // clearSize of zero or less deletes nothing.
            if(mClearSize <= 0) //到达清理空间，退出
            {
                break;
            }
            
            File file = entry.getValue();
            String name = file.getAbsolutePath();
            name = FileUtil.extractFileName(name);
            int pointIndex = name.indexOf(".ziw");
            if(pointIndex > 0)
            {
                String documentGuid = name.substring(0, pointIndex);
                String kbGuid = "";
                // Both maps are filled together in updateDocuments, so they hold the same keys. A
                // file with no known document is still deleted, using the personal database
                // (kbGuid "").
                if(mGuid2KbGuid.containsKey(documentGuid))
                {
                    if(mGuid2Document.containsKey(documentGuid))
                    {
                        WizDocument document = mGuid2Document.get(documentGuid);
                        
                        // Documents edited locally but not yet synced are never deleted, so unsent
                        // changes are kept.
                        if(document.localChanged == 1) //编辑过，没有同步过
                        {
                            continue;
                        }
                        
                        kbGuid = mGuid2KbGuid.get(documentGuid);
                    }
                }
                
                try
                {
                    long length = file.length();
                    FileUtil.deleteFile(file);
                    // The length is read before deletion. For example, with clearSize 5000000 and
                    // files of 3000000 and 2500000 bytes, the size drops to -500000 after the
                    // second file and the loop stops.
                    mClearSize -= length;
                    
                    WizDatabase db = WizDatabase.getDb(mContext, mUserId, kbGuid);
                    db.setDocumentServerChanged(documentGuid); //设置为服务器改变过
                    
                }
                catch (Exception e)
                {
                    // A failure is reported but the loop moves on to the next file. If the delete
                    // throws, its size is not subtracted.
                    this.onException(e);
                }
            }
        }
    }
    
    private void onStart()
    {
        if (mClearStatus != null)
        {
            mHandler.post(new Runnable()
            {
                
                @Override
                public void run()
                {
                    mClearStatus.onStart();
                }
            });
        }
    }
    
    private void onException(final Exception e)
    {
        if (mClearStatus != null)
        {
            mHandler.post(new Runnable()
            {
                
                @Override
                public void run()
                {
                    mClearStatus.onException(e);
                }
            });
        }
    }
    
    private void onEnd()
    {
        if (mClearStatus != null)
        {
            mHandler.post(new Runnable()
            {
                
                @Override
                public void run()
                {
                    mClearStatus.onEnd();
                }
            });
        }
    }
    
    /**
     * 当WizSDK中使用SDCard存储笔记数据时，需要调用该接口来检查SDCard的存储消耗<br>
     * @param ctx context 上下文
     * @param userId 用户id
     * @param clearSize 需要清除的空间
     * @param clearStatus 回调接口，可以为null
     * @return 返回true
     */
	public static boolean addClearAction(Context ctx, String userId, long clearSize, ClearSDCardCacheStatus clearStatus)
	{
	    WizClearSDCardCacheData cacheData = new WizClearSDCardCacheData(ctx, userId);
	    cacheData.mClearStatus = clearStatus;
	    cacheData.mClearSize = clearSize;
	    cacheData.start();
	    
    	// This always returns true. The clearing runs asynchronously after start().
    	return true;
	}
}
