/*
 * Keeps an in-memory copy of the user's reminders, fetched from the account server, and answers
 * list and count queries from it. The single helper holds tasks and records. initRemind replaces
 * both lists and then rebuilds three static caches from them: today's count, a per-document
 * reminder count and the documents with overdue records. The static getters read only those
 * caches, so they return zero or false until initRemind has run. Writes such as status changes,
 * updates, deletes and new tasks go straight to the server and leave the local lists unchanged
 * until the next initRemind.
 */
package cn.lormeza.sdk.api;

import android.content.Context;
import android.text.TextUtils;

import cn.lormeza.sdk.api.WizObject.WizRecord;
import cn.lormeza.sdk.api.WizObject.WizRemind;
import cn.lormeza.sdk.api.WizObject.WizTask;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WizRemindHelper {
    /**
     * Maps a document GUID to the number of active tasks plus overdue records on it, for both
     * senders and receivers.
     */
    private final static Map<String, Integer> ContainsRemindDocsMap = new ConcurrentHashMap<>();
    /**
     * Holds the GUID of each overdue record's document, once per record, so a document with two
     * overdue records appears twice.
     */
    private final static List<String> ContainsOverRemindDocsList = new ArrayList<>();
    private static WizRemindHelper mHelper;

    private List<WizTask> mTasks = new ArrayList<>();
    private List<WizRecord> mRecords = new ArrayList<>();

    /**
     * Builds the instance lazily. The locked second null check stops two threads that both see
     * null from creating two helpers.
     */
    public static WizRemindHelper getHelper() {
        if (mHelper == null) {
            synchronized (WizRemindHelper.class) {
                if (mHelper == null) {
                    mHelper = new WizRemindHelper();
                }
            }
        }
        return mHelper;

    }

    private WizASXmlRpcServer getAsServer() throws Exception {
        return WizASXmlRpcServer.getInstance();
    }

    /**
     * The personal knowledge base is addressed with an empty GUID, so a GUID that matches the
     * user's own database is replaced by "" before the server lookup. Any other GUID is passed
     * through unchanged.
     */
    private WizKSXmlRpcServer getKsServer(String kbGuid) throws Exception {
        Context context = WizSDK.getApplicationContext();
        String userId = WizAccountSettings.getUserId(context);
        WizDatabase db = WizDatabase.getDb(context, userId, null);
        boolean isPersonal = TextUtils.equals(db.getKb().kbGuid, kbGuid);
        if (isPersonal) {
            kbGuid = "";
        }
        return WizKSXmlRpcServer.getInstance(kbGuid);
    }


    public void initRemind() throws Exception {
        // Both lists must be loaded before initStaticCache, because every cache is derived from
        // mTasks and mRecords. If a server call throws, the later steps are skipped and the older
        // lists and caches stay in place.
        initTasks();
        initRecords();
        initStaticCache();
    }

    private void initTasks() throws Exception {
        List<WizTask> tasks = getAsServer().getTasks();
        for (WizTask task : tasks) {
            // Each item's wrapper() runs before the list is stored, so the filters below see the
            // prepared objects.
            task.wrapper();
        }
        setTasks(tasks);
    }

    private void initRecords() throws Exception {
        List<WizRecord> reminds = getAsServer().getRecords();
        for (WizRecord remind : reminds) {
            remind.wrapper();
        }
        setRecords(reminds);

    }

    private void setTasks(List<WizTask> tasks) {
        // The list is cleared and refilled rather than swapped, so the field keeps the same list
        // object.
        mTasks.clear();
        mTasks.addAll(tasks);
    }

    private void setRecords(List<WizRecord> reminds) {
        mRecords.clear();
        mRecords.addAll(reminds);
    }

    private void initStaticCache() {
        initTodayCount();
        initContainsRemindsDocMap();
        initContainsOverRemindsDocList();
    }

    /**
     * Returns active tasks due today for which the user is the receiver. getLaterTasks is its
     * complement among active received tasks.
     */
    public List<WizRemind> getTodayTasks() {
        List<WizRemind> reminds = new ArrayList<>();
        for (WizTask remind : mTasks) {
            if (remind.isTodayTask() && remind.isReceiver && remind.isActive()) {
                reminds.add(remind);
            }
        }
        return reminds;
    }

    public List<WizRemind> getLaterTasks() {
        List<WizRemind> reminds = new ArrayList<>();
        for (WizTask remind : mTasks) {
            if (!remind.isTodayTask() && remind.isReceiver && remind.isActive()) {
                reminds.add(remind);
            }
        }
        return reminds;
    }


    public List<WizRemind> getOverRecords() {
        List<WizRemind> reminds = new ArrayList<>();
        for (WizRecord remind : mRecords) {
            if (remind.isOver() && remind.isReceiver) {
                reminds.add(remind);
            }
        }
        return reminds;
    }

    public List<WizRemind> getFinishRecords() {
        List<WizRemind> reminds = new ArrayList<>();
        for (WizRecord remind : mRecords) {
            if (remind.isFinish() && remind.isReceiver) {
                reminds.add(remind);
            }
        }
        return reminds;
    }

    /**
     * Results come in a fixed order: active tasks first, then overdue records, then finished
     * records. All of them belong to the given document and name the user as receiver.
     */
    public List<WizRemind> getReceivedDocReminds(String docGuid) {
        List<WizRemind> reminds = new ArrayList<>();
        for (WizTask remind : mTasks) {
            if (remind.isReceiver && TextUtils.equals(docGuid, remind.documentGuid) && remind.isActive()) {
                reminds.add(remind);
            }
        }

        for (WizRecord remind : mRecords) {
            if (remind.isReceiver && TextUtils.equals(docGuid, remind.documentGuid) && remind.isOver()) {
                reminds.add(remind);
            }
        }

        for (WizRecord remind : mRecords) {
            if (remind.isReceiver && TextUtils.equals(docGuid, remind.documentGuid) && remind.isFinish()) {
                reminds.add(remind);
            }
        }
        return reminds;
    }

    /**
     * Follows the same three-pass order as getReceivedDocReminds, but selects reminds the user
     * created.
     */
    public List<WizRemind> getCreatedDocReminds(String docGuid) {
        List<WizRemind> reminds = new ArrayList<>();
        for (WizTask remind : mTasks) {
            if (remind.isCreator && TextUtils.equals(docGuid, remind.documentGuid) && remind.isActive()) {
                reminds.add(remind);
            }
        }

        for (WizRecord remind : mRecords) {
            if (remind.isCreator && TextUtils.equals(docGuid, remind.documentGuid) && remind.isOver()) {
                reminds.add(remind);
            }
        }

        for (WizRecord remind : mRecords) {
            if (remind.isCreator && TextUtils.equals(docGuid, remind.documentGuid) && remind.isFinish()) {
                reminds.add(remind);
            }
        }
        return reminds;
    }

    public void changeRemindStatus(WizRemind remind) throws Exception {
        // Toggles the status: a finished remind is sent "0" and any other is sent "1". Types other
        // than WizTask and WizRecord send nothing.
        String status = remind.isFinish() ? "0" : "1";
        if (remind instanceof WizTask) {
            getAsServer().changeTaskStatus(remind.id, status);
        } else if (remind instanceof WizRecord) {
            getAsServer().changeRecordStatus(remind.id, status);
        }
    }

    public void updateRemind(String dateTime, String title, String desc, String ownerGuid, String receiverGuid,
                             String groupGuid, long remindId) throws Exception {
        getAsServer().updateRemind(remindId, dateTime, title, desc, ownerGuid, receiverGuid);
    }

    public void deleteRemind(WizRemind remind) throws Exception {
        if (remind instanceof WizTask) {
            getAsServer().deleteRemindTask(remind.id);
        } else if (remind instanceof WizRecord) {
            getAsServer().deleteRemindRecord(remind.id);
        }
    }

    public void addTask(String taskTime, String title, String toEmail, String ownerGuid, String accountGuid,
                        String groupGuid, String kbGuid) throws Exception {
        getAsServer().addRemindTask(kbGuid, taskTime, title, toEmail, ownerGuid, accountGuid, groupGuid);
    }

    ///////////////////////////////////////////////////////////

    private static int TodayCount = 0;
    /**
     * Counts active received tasks due today plus overdue received records due today. For example,
     * two such tasks and one such record give 3, which is one more than getTodayTasks would
     * return.
     */
    private void initTodayCount() {
        TodayCount = 0;
        for (WizTask remind : mTasks) {
            if (remind.isTodayTask() && remind.isReceiver && remind.isActive()) {
                TodayCount++;
            }
        }

        for (WizRecord remind : mRecords) {
            if (remind.isTodayTask() && remind.isReceiver && remind.isOver()) {
                TodayCount++;
            }
        }
    }

    public static int getTodayCount() {
        return TodayCount;
    }

    /////////////////////////////////////////////////////////////

    private void initContainsRemindsDocMap() {
        // Counts ignore isReceiver and isCreator. A document with two active tasks and one overdue
        // record maps to 3.
        ContainsRemindDocsMap.clear();

        for (WizRemind remind : mTasks) {
            if (remind.isActive()) {
                add2DocMap(remind);
            }
        }

        for (WizRemind remind : mRecords) {
            if (remind.isOver()) {
                add2DocMap(remind);
            }
        }
    }

    private void add2DocMap(WizRemind remind) {
        Integer count = ContainsRemindDocsMap.get(remind.documentGuid);
        // The first remind on a document stores 1, and each later one adds 1 to the stored count.
        count = count == null ? 1 : (count + 1);
        ContainsRemindDocsMap.put(remind.documentGuid, count);
    }

    private void initContainsOverRemindsDocList() {
        ContainsOverRemindDocsList.clear();

        for (WizRecord remind : mRecords) {
            if (remind.isOver()) {
                ContainsOverRemindDocsList.add(remind.documentGuid);
            }
        }
    }

    ////////////////////////////////////////////////////////////

    public static int getDocRemindCount(String docGuid) {
        // A document with no entry reports 0.
        Integer count = ContainsRemindDocsMap.get(docGuid);
        return count == null ? 0 : count;
    }

    public static boolean isDocContainsOverTask(String docGuid) {
        return ContainsOverRemindDocsList.contains(docGuid);
    }

    public static void clearCache() {
        // Dropping the instance means the next getHelper call builds a fresh helper with empty
        // lists. The static caches are reset here so the static getters report nothing until
        // initRemind runs again.
        mHelper = null;
        TodayCount = 0;
        ContainsOverRemindDocsList.clear();
        ContainsRemindDocsMap.clear();
    }
}
