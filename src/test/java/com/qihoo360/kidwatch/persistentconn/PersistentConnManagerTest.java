/*
 * Tests PersistentConnManager against a LoopbackConnectionService registered before each test
 * under the system uid. Every sent message comes back as received data, with ack ids ack-1, ack-2
 * and so on. Deliveries wait for the main looper: nothing is heard until idle drains it. The heard
 * list records callback events in arrival order for exact assertions. The tests cover delivery and
 * acks, connection state changes, failure while disconnected, self-removal during dispatch, and
 * result code names.
 */
package com.qihoo360.kidwatch.persistentconn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;

import com.android.server.WatchSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PersistentConnManagerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shared event log filled by every callback; the tests compare it against the exact expected
     * order.
     */
    private final List<String> heard = new ArrayList<>();
    private LoopbackConnectionService service;
    private PersistentConnManager manager;

    @Before
    public void setUp() throws RemoteException {
        service = new LoopbackConnectionService();
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        WatchSystem.addService(app, "persistentconn-service", service);
        manager = new PersistentConnManager(app);
    }

    @Test
    public void sentDataComesBackWithItsAck() {
        List<byte[]> received = new ArrayList<>();
        PersistentConnManager.DataCallback data = new PersistentConnManager.DataCallback() {
            @Override
            public void onReceiveData(byte[] bytes) {
                received.add(bytes);
            }

            @Override
            public void onReceiveAck(String ackId) {
                heard.add("data ack " + ackId);
            }
        };
        manager.addCallback(data);

        // Both sends return RESULT_OK at once, even though no callback has run yet.
        assertEquals(PersistentConnManager.RESULT_OK, manager.sendData(new byte[]{1, 2}, ack("ack")));
        assertEquals(PersistentConnManager.RESULT_OK, manager.sendDataSync(new byte[]{3}, 1000L));
        assertTrue("delivered before the main thread ran", heard.isEmpty());
        idle();
        // Trace: the first send gets ack-1, which the data callback hears and then its own ack
        // callback. sendDataSync gets ack-2, which only the data callback hears, since it has no
        // ack callback.
        assertEquals(Arrays.asList("data ack ack-1", "ack ack-1", "data ack ack-2"), heard);
        assertEquals(2, received.size());
        assertArrayEquals(new byte[]{1, 2}, received.get(0));
        assertArrayEquals(new byte[]{3}, received.get(1));

        // Once the callback is removed, the fourth send never reaches it, so received stays at two
        // items; a null ack callback is accepted.
        manager.removeCallback(data);
        manager.sendData(new byte[]{4}, null);
        idle();
        assertEquals(2, received.size());
    }

    @Test
    public void connectionCallbackHearsEachStateUntilRemoved() throws RemoteException {
        PersistentConnManager.ConnectionCallback callback = connected -> heard.add("connected " + connected);
        manager.addCallback(callback);
        // Adding the callback reports the current state immediately, before any looper run.
        assertEquals(Arrays.asList("connected true"), heard);

        service.setConnected(false);
        // The change is checked only after idle has run the posted deliveries; isConnected then
        // reads false.
        idle();
        assertEquals(Arrays.asList("connected true", "connected false"), heard);
        assertFalse(manager.isConnected());

        // After removal, the switch back to connected is not heard, so heard keeps its two
        // entries.
        manager.removeCallback(callback);
        service.setConnected(true);
        idle();
        assertEquals(2, heard.size());
    }

    @Test
    public void sendingWhileDisconnectedFailsAndTimesOut() throws RemoteException {
        service.setConnected(false);

        // All four sendData overloads and sendDataSync return the not-connected code. After idle,
        // each ack callback times out in call order, a to d, and sendDataSync adds nothing because
        // it has no callback.
        assertEquals(PersistentConnManager.RESULT_FAIL_NOT_CONNECTED, manager.sendData(new byte[]{1}, ack("a")));
        assertEquals(PersistentConnManager.RESULT_FAIL_NOT_CONNECTED, manager.sendData(new byte[]{1}, PersistentConnManager.PRIORITY_HIGH, ack("b")));
        assertEquals(PersistentConnManager.RESULT_FAIL_NOT_CONNECTED, manager.sendData(new byte[]{1}, 2, 100L, ack("c")));
        assertEquals(PersistentConnManager.RESULT_FAIL_NOT_CONNECTED, manager.sendData(new byte[]{1}, 2, 100L, PersistentConnManager.PRIORITY_LOW, ack("d")));
        assertEquals(PersistentConnManager.RESULT_FAIL_NOT_CONNECTED, manager.sendDataSync(new byte[]{1}, 1000L));
        idle();
        assertEquals(Arrays.asList("a timeout", "b timeout", "c timeout", "d timeout"), heard);
    }

    @Test
    public void callbackRemovingItselfIsRemovedAfterTheDispatch() throws RemoteException {
        PersistentConnManager.ConnectionCallback stayer = connected -> heard.add("stayer " + connected);
        PersistentConnManager.ConnectionCallback leaver = new PersistentConnManager.ConnectionCallback() {
            @Override
            public void onStateChanged(boolean connected) {
                heard.add("leaver " + connected);
                if (!connected) {
                    // Removing itself during dispatch must not stop that dispatch: stayer still
                    // hears false, and the removal takes effect from the next state change.
                    manager.removeCallback(this);
                }
            }
        };
        manager.addCallback(leaver);
        manager.addCallback(stayer);
        // Clears the current-state reports that each addCallback produced, so only the changes
        // below are checked.
        heard.clear();

        service.setConnected(false);
        idle();
        assertEquals(Arrays.asList("leaver false", "stayer false"), heard);
        service.setConnected(true);
        idle();
        // Only stayer hears true, because leaver was removed once the false dispatch finished.
        assertEquals(Arrays.asList("leaver false", "stayer false", "stayer true"), heard);
        manager.removeCallback(stayer);
    }

    @Test
    public void eachResultCodeHasItsName() {
        // The codes are the array indexes, from RESULT_OK at 0 to RESULT_FAIL_CANCELED at 6, so
        // each code is checked against the name at its index.
        String[] names = {"RESULT_OK", "RESULT_FAIL_UNKNOWN", "RESULT_FAIL_UNINITIALIZED", "RESULT_FAIL_SERVICE_STOPPED",
                "RESULT_FAIL_NOT_CONNECTED", "RESULT_FAIL_TIMEOUT", "RESULT_FAIL_CANCELED"};
        for (int code = 0; code < names.length; code++) {
            assertEquals(names[code], manager.resultCodeToString(code));
        }
        // Any code outside 0..6, such as -1 or 7, gives RESULT_UNKNOWN.
        assertEquals("RESULT_UNKNOWN", manager.resultCodeToString(-1));
        assertEquals("RESULT_UNKNOWN", manager.resultCodeToString(names.length));
    }

    private PersistentConnManager.AckCallback ack(String name) {
        return new PersistentConnManager.AckCallback() {
            @Override
            public void onReceiveAck(String ack) {
                // Logs the name with the ack id or with timeout, so ack("a") logs "a ack-1" or "a
                // timeout".
                heard.add(name + " " + ack);
            }

            @Override
            public void onWaitAckTimeout() {
                heard.add(name + " timeout");
            }

            @Override
            public long getTimeout() {
                return 1000L;
            }
        };
    }

    private static void idle() {
        // Runs every task queued on the main looper, which is where the manager's deliveries land.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
