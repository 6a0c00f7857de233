/*
 * Checks the async action helper and the sync event center. Work runs on another thread while the
 * onEnd and onException callbacks arrive on the test's main thread, and sync events reach only
 * listeners still registered. Callbacks record into a shared list and tag any that arrive off the
 * main thread, so exact-string assertions catch both a wrong thread and a missing event.
 */
package cn.lormeza.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.lormeza.note.AppHost;
import cn.lormeza.sdk.api.WizAsyncAction.WizAsyncActionThread;
import cn.lormeza.sdk.api.WizAsyncAction.WizSimpleAction;

/** Background work and the events the screens listen to. */
@RunWith(RobolectricTestRunner.class)
public class WizAsyncActionTest {
    /**
     * Captured when the test instance is built on the test thread, so record can tell which thread
     * a callback ran on.
     */
    private final Thread main = Thread.currentThread();
    private final List<String> got = new ArrayList<>();

    private void record(String what) {
        // A callback from another thread gets a suffix, so equality checks fail instead of passing
        // by accident.
        got.add(Thread.currentThread() == main ? what : what + " off the main thread");
    }

    @Test
    public void workRunsInTheBackgroundAndItsOutcomeComesBackOnTheMainThread() throws Exception {
        final Thread[] worker = new Thread[1];
        WizAsyncAction.startAsyncAction("note", new WizSimpleAction<String, String>() {
            @Override
            public String work(WizAsyncActionThread<String, String> thread, String params) {
                worker[0] = Thread.currentThread();
                return params + " saved";
            }

            @Override
            public void onEnd(String params, String result) {
                record(result);
            }
        });
        WizAsyncAction.startAsyncAction(null, new WizSimpleAction<Object, Object>() {
            @Override
            public Object work(WizAsyncActionThread<Object, Object> thread, Object params) throws Exception {
                // Throwing from work routes the same exception to onException, whose message is
                // recorded.
                throw new Exception("offline");
            }

            @Override
            public void onException(Object params, Exception e) {
                record(e.getMessage());
            }
        });
        // Both actions may finish in either order, so only the set of outcomes is checked.
        AppHost.waitFor(10, () -> got.size() == 2);
        assertNotSame(main, worker[0]);
        assertTrue(got.containsAll(Arrays.asList("note saved", "offline")));
    }

    @Test
    public void syncEventsReachRegisteredListenersOnly() throws Exception {
        WizEventsCenter.WizSyncEventsListener kept = listener("kept");
        WizEventsCenter.WizSyncEventsListener removed = listener("removed");
        WizEventsCenter.addSyncListener(kept);
        WizEventsCenter.addSyncListener(removed);
        WizEventsCenter.removeSyncListener(removed);
        // The event is sent from a separate thread, so the recorded name carries no suffix only if
        // the listener is called back on the main thread.
        Thread sync = new Thread(WizEventsCenter::sendSyncBeginMessage);
        sync.start();
        sync.join();
        AppHost.waitFor(10, () -> !got.isEmpty());
        assertEquals("[kept]", got.toString());
        // Unregistered so this listener does not linger in the event center for later tests.
        WizEventsCenter.removeSyncListener(kept);
    }

    private WizEventsCenter.WizSyncEventsListener listener(final String name) {
        return new WizEventsCenter.WizSyncEventsListener() {
            @Override
            public void onSyncBegin() {
                record(name);
            }

            @Override
            public void onSyncEnd() {
            }

            @Override
            public void onSyncException(Exception e) {
            }

            @Override
            public void onSyncProgress(int progress) {
            }

            @Override
            public void onSyncStatus(String status) {
            }
        };
    }
}
