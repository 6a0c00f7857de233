/*
 * Delivers app-wide notifications to registered listeners, with one separate weakly-held list per
 * listener kind. Each add/remove method touches only its own list, and each send method wraps one
 * interface call in an Event that Listeners.send runs on the main thread. At delivery the list is
 * copied and each listener is checked again before it is called, so listeners may add or remove
 * listeners from inside a callback. Sending with nobody registered does nothing. A few overloads
 * accept data they do not pass on.
 */
package cn.lormeza.sdk.api;

import cn.lormeza.sdk.api.WizObject.WizAbstract;
import cn.lormeza.sdk.api.WizObject.WizAvatar;
import cn.lormeza.sdk.api.WizObject.WizMessage;
import cn.lormeza.sdk.api.WizObject.WizObjectBase;
import cn.lormeza.sdk.api.WizObject.WizTemplate;
import cn.lormeza.sdk.db.WizDatabase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Static listener lists. Every send* call reaches the listeners on the main thread: at once when
 * called there, else posted to the main looper. Listeners are held weakly, so one that is never
 * removed does not keep its activity alive; a removed listener receives nothing more.
 */
public class WizEventsCenter {

    public enum WizDatabaseObjectType {
        DOCUMENT, DOCUMENTS_COUNT, FOLDER, TAG, MESSAGE
    }

    public enum WizObjectSyncStatus {
        ObjectToBeDownloaded, ObjectDownloaded, ObjectUploaded
    }

    public enum Page {
        WizTemplate, WizMedal
    }

    public interface WizSyncEventsListener {
        void onSyncBegin();

        void onSyncEnd();

        void onSyncException(Exception e);

        void onSyncProgress(int progress);

        void onSyncStatus(String status);
    }

    public interface WizMessagesListener {
        void onMessagesSyncBegin();

        void onMessagesSyncEnd();
    }

    public interface WizGroupInfoListener {
        void onGroupInfoDownloaded();
    }

    public interface WizDatabaseEventsListener {
        void onDatabaseRefreshObject(WizDatabase db, WizDatabaseObjectType type);
    }

    public interface WizDocumentAbstractEventsListener {
        void onDocumentAbstractCreated(WizAbstract wizAbstract);
    }

    public interface WizObjectSyncStatusEventsListener {
        void onObjectSyncStatusChanged(WizObjectBase object, WizObjectSyncStatus status);
    }

    public interface WizAvatarListener {
        void onAvatarDownloaded(WizAvatar avatar);
    }

    public interface WizReadStausChangedListener {
        void onReadStausChanged(List<WizObjectBase> objects);
    }

    public interface OnSortTypeChangedListener {
        void onSortTypeChanged(int sortType);
    }

    public interface WizRemindItemShowListener {
        void onRemindItemShowChanged(boolean show);
    }

    public interface WizMiscMessageListener {
        void onMiscMessage(String name);
    }

    public interface WizPageViewedListener {
        void onPageViewed(Page page);
    }

    public interface WizMedalListener {
        void onShowMedal(boolean showInHome);
    }

    public interface WizTemplatesListener {
        void onGetLocalTemplates(List<WizTemplate> templates);

        void onGetServerTemplates(List<WizTemplate> templates);
    }

    /**
     * One interface call, made once per listener; the send methods pass lambdas that capture their
     * arguments.
     */
    private interface Event<L> {
        void fire(L listener);
    }

    /**
     * Listeners of one kind. Adding the same listener twice keeps one entry.
     */
    private static class Listeners<L> {
        /**
         * Weak references only: entries whose listener was collected are pruned lazily by indexOf.
         */
        private final List<WeakReference<L>> mList = new ArrayList<>();

        /**
         * Null is ignored; a listener already present (same object, not equals) is not added
         * twice.
         */
        synchronized void add(L listener) {
            if (listener == null || indexOf(listener) >= 0)
                return;
            mList.add(new WeakReference<>(listener));
        }

        /**
         * A listener not in the list is a no-op.
         */
        synchronized void remove(L listener) {
            int index = indexOf(listener);
            if (index >= 0)
                mList.remove(index);
        }

        synchronized boolean contains(L listener) {
            return indexOf(listener) >= 0;
        }

        /**
         * Scans from the end so removing a cleared reference does not shift entries not yet
         * visited; matches by identity. Not synchronized itself: every caller holds the lock.
         */
        private int indexOf(L listener) {
            for (int i = mList.size() - 1; i >= 0; i--) {
                L l = mList.get(i).get();
                if (l == null) {
                    mList.remove(i);
                } else if (l == listener) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * A strong copy, so callbacks run without the lock and can change the list without
         * breaking the loop.
         */
        synchronized List<L> snapshot() {
            List<L> ret = new ArrayList<>();
            for (WeakReference<L> ref : mList) {
                L l = ref.get();
                if (l != null)
                    ret.add(l);
            }
            return ret;
        }

        /** A listener removed after the post but before delivery is skipped. */
        void send(final Event<L> event) {
            // When called off the main thread, the sender does not wait for the listeners to run.
            WizAsyncAction.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // The copy is taken at delivery, so a listener added after the post but before
                    // delivery is also called.
                    for (L listener : snapshot()) {
                        // Re-checked per listener: if an earlier callback removes a later
                        // listener, that one is skipped.
                        if (contains(listener))
                            event.fire(listener);
                    }
                }
            });
        }
    }

    /**
     * Each kind has its own list and lock, so sending one kind never waits on another kind's list.
     */
    private static final Listeners<WizSyncEventsListener> sSync = new Listeners<>();
    private static final Listeners<WizMessagesListener> sMessages = new Listeners<>();
    private static final Listeners<WizGroupInfoListener> sGroupInfo = new Listeners<>();
    private static final Listeners<WizDatabaseEventsListener> sDatabase = new Listeners<>();
    private static final Listeners<WizDocumentAbstractEventsListener> sAbstract = new Listeners<>();
    private static final Listeners<WizObjectSyncStatusEventsListener> sObjectSyncStatus = new Listeners<>();
    private static final Listeners<WizAvatarListener> sAvatar = new Listeners<>();
    private static final Listeners<WizReadStausChangedListener> sReadStatus = new Listeners<>();
    private static final Listeners<OnSortTypeChangedListener> sSortType = new Listeners<>();
    private static final Listeners<WizRemindItemShowListener> sRemindItemShow = new Listeners<>();
    private static final Listeners<WizMiscMessageListener> sMiscMessage = new Listeners<>();
    private static final Listeners<WizPageViewedListener> sPageViewed = new Listeners<>();
    private static final Listeners<WizMedalListener> sMedal = new Listeners<>();
    private static final Listeners<WizTemplatesListener> sTemplates = new Listeners<>();

    public static void addSyncListener(WizSyncEventsListener l) {
        // Only a weak reference is kept: a listener nothing else holds, such as a lambda passed in
        // directly, can be collected and then silently receives nothing.
        sSync.add(l);
    }

    public static void removeSyncListener(WizSyncEventsListener l) {
        sSync.remove(l);
    }

    public static void addMessagesListener(WizMessagesListener l) {
        sMessages.add(l);
    }

    public static void removeMessagesListener(WizMessagesListener l) {
        sMessages.remove(l);
    }

    public static void addGroupInfoListener(WizGroupInfoListener l) {
        sGroupInfo.add(l);
    }

    public static void removeGroupInfoListener(WizGroupInfoListener l) {
        sGroupInfo.remove(l);
    }

    public static void addDatabaseListener(WizDatabaseEventsListener l) {
        sDatabase.add(l);
    }

    public static void removeDatabaseListener(WizDatabaseEventsListener l) {
        sDatabase.remove(l);
    }

    public static void addDocumentAbstractListener(WizDocumentAbstractEventsListener l) {
        sAbstract.add(l);
    }

    public static void removeDocumentAbstractListener(WizDocumentAbstractEventsListener l) {
        sAbstract.remove(l);
    }

    public static void addObjectSyncStatusListener(WizObjectSyncStatusEventsListener l) {
        sObjectSyncStatus.add(l);
    }

    public static void removeObjectSyncStatusListener(WizObjectSyncStatusEventsListener l) {
        sObjectSyncStatus.remove(l);
    }

    public static void addAvatarListener(WizAvatarListener l) {
        sAvatar.add(l);
    }

    public static void removeAvatarListener(WizAvatarListener l) {
        sAvatar.remove(l);
    }

    public static void addReadStausChangedListener(WizReadStausChangedListener l) {
        sReadStatus.add(l);
    }

    public static void removeReadStausChangedListener(WizReadStausChangedListener l) {
        sReadStatus.remove(l);
    }

    public static void addOnSortTypeChangedListener(OnSortTypeChangedListener l) {
        sSortType.add(l);
    }

    public static void removeOnSortTypeChangedListener(OnSortTypeChangedListener l) {
        sSortType.remove(l);
    }

    public static void addRemindItemShowListener(WizRemindItemShowListener l) {
        sRemindItemShow.add(l);
    }

    public static void removeRemindItemShowListener(WizRemindItemShowListener l) {
        sRemindItemShow.remove(l);
    }

    public static void addMiscMessageListener(WizMiscMessageListener l) {
        sMiscMessage.add(l);
    }

    public static void removeMiscMessageListener(WizMiscMessageListener l) {
        sMiscMessage.remove(l);
    }

    public static void addPageViewedListener(WizPageViewedListener l) {
        sPageViewed.add(l);
    }

    public static void removePageViewedListener(WizPageViewedListener l) {
        sPageViewed.remove(l);
    }

    public static void addWizMedalListener(WizMedalListener l) {
        sMedal.add(l);
    }

    public static void removeWizmedalListener(WizMedalListener l) {
        sMedal.remove(l);
    }

    public static void addTemplatesListener(WizTemplatesListener l) {
        sTemplates.add(l);
    }

    public static void removeTemplatesListener(WizTemplatesListener l) {
        sTemplates.remove(l);
    }

    public static void sendGetLocalTemplatesMessage(List<WizTemplate> templates) {
        // Every listener gets the same list object, so a change one listener makes is seen by the
        // rest.
        sTemplates.send(l -> l.onGetLocalTemplates(templates));
    }

    public static void sendGetServerTemplatesMessage(List<WizTemplate> templates) {
        sTemplates.send(l -> l.onGetServerTemplates(templates));
    }

    ////////////////////////////////////////////////////////////
    // sync

    public static void sendSyncBeginMessage() {
        // Calls onSyncBegin on each sync listener; it carries no arguments.
        sSync.send(l -> l.onSyncBegin());
    }

    public static void sendSyncEndMessage() {
        sSync.send(l -> l.onSyncEnd());
    }

    /** The flag is not passed on; listeners see a plain sync end. */
    public static void sendSyncEndMessage(boolean succeeded) {
        sendSyncEndMessage();
    }

    public static void sendSyncExceptionMessage(final Exception e) {
        // The same exception object reaches every sync listener.
        sSync.send(l -> l.onSyncException(e));
    }

    public static void sendSyncProgressMessage(final int progress) {
        // Each progress value is a separate delivery; nothing merges or drops updates.
        sSync.send(l -> l.onSyncProgress(progress));
    }

    public static void sendSyncStatusMessage(final String status) {
        sSync.send(l -> l.onSyncStatus(status));
    }

    public static void sendSyncStatusMessage(int resId) {
        // The string is resolved on the calling thread, before the post.
        sendSyncStatusMessage(WizSDK.getString(resId));
    }

    /** The string resource is formatted with the arguments, e.g. "%1$s,%2$s,%3$s". */
    public static void sendSyncStatusMessage(int resId, String... args) {
        // With the resource "%1$s,%2$s,%3$s" and args "a", "b", "c", listeners receive "a,b,c".
        sendSyncStatusMessage(WizSDK.getString(resId, (Object[]) args));
    }

    public static void sendMessagesSyncBeginMessage() {
        // Calls onMessagesSyncBegin on each messages listener; no data is passed.
        sMessages.send(l -> l.onMessagesSyncBegin());
    }

    public static void sendMessagesSyncEndMessage() {
        // Also reached from the overload that takes the message list.
        sMessages.send(l -> l.onMessagesSyncEnd());
    }

    /** The downloaded messages are not passed on; listeners read them from the database. */
    public static void sendMessagesSyncEndMessage(List<WizMessage> messages) {
        sendMessagesSyncEndMessage();
    }

    public static void sendGroupInfoDownloadedMessage() {
        // No data: listeners have to read the group info themselves.
        sGroupInfo.send(l -> l.onGroupInfoDownloaded());
    }

    ////////////////////////////////////////////////////////////
    // objects

    public static void sendDatabaseRefreshObjectMessage(final WizDatabase db, final WizDatabaseObjectType type) {
        // db and type go unchanged to each database listener.
        sDatabase.send(l -> l.onDatabaseRefreshObject(db, type));
    }

    public static void sendDocumentAbstractCreatedMessage(final WizAbstract wizAbstract) {
        // The abstract cache's loader sends the instance it just stored in its cache.
        sAbstract.send(l -> l.onDocumentAbstractCreated(wizAbstract));
    }

    public static void sendObjectSyncStatusChangedMessage(final WizObjectBase object, final WizObjectSyncStatus status) {
        // The object and its new status go to each listener; upload code sends the local copy it
        // just saved.
        sObjectSyncStatus.send(l -> l.onObjectSyncStatusChanged(object, status));
    }

    public static void sendAvatarDownloadedMessage(final WizAvatar avatar) {
        // Each avatar listener receives the same avatar object.
        sAvatar.send(l -> l.onAvatarDownloaded(avatar));
    }

    public static void sendReadStausChangedMessage(final List<WizObjectBase> objects) {
        // All listeners share one list of changed objects.
        sReadStatus.send(l -> l.onReadStausChanged(objects));
    }

    ////////////////////////////////////////////////////////////
    // settings and pages

    public static void sendSortTypeChangedMessage(final int sortType) {
        // The new sort type is passed as the int the caller gave; no range is checked.
        sSortType.send(l -> l.onSortTypeChanged(sortType));
    }

    public static void sendRemindItemShowMessage(final boolean show) {
        // The flag reaches every remind-item listener unchanged.
        sRemindItemShow.send(l -> l.onRemindItemShowChanged(show));
    }

    public static void sendPageViewedMessage(final Page page) {
        // Page says which page was viewed; it reaches each page listener unchanged.
        sPageViewed.send(l -> l.onPageViewed(page));
    }
}
