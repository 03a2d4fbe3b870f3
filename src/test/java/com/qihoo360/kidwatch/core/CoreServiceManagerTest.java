/*
 * Tests CoreServiceManager against system properties and a CoreService registered through
 * WatchSystem. The identity getters follow property overrides made after the manager is built. The
 * modes are false while no core service is registered. Once it is registered they take the
 * binder's current values, and after the old binder's death recipients run they take the newly
 * registered service's values.
 */
package com.qihoo360.kidwatch.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import com.android.internal.app.CoreService;
import com.android.server.WatchSystem;
import com.qihoo360.kidwatch.persistentconn.LoopbackConnectionService;
import com.qihoo360.kidwatch.persistentconn.PersistentConnManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class CoreServiceManagerTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void identityIsTheDevicesOwn() {
        CoreServiceManager manager = new CoreServiceManager(app);
        // The properties are set after the manager is built, and changed again for device 2, so a
        // value cached at any point would fail the second check.
        setIdentity("1");
        assertIdentity(manager, "1");
        setIdentity("2");
        assertIdentity(manager, "2");
    }

    /**
     * Both services are registered only here, so the start of this test is an app process
     * before the system has registered any.
     */
    @Test
    public void modesComeFromTheCoreServiceOnceTheSystemRegistersIt() throws RemoteException {
        // preStartService is called here with nothing registered and returns without failing. The
        // manager and connection built next must still answer false or a failure code.
        PersistentConnManager.preStartService(app);
        CoreServiceManager manager = new CoreServiceManager(app);
        PersistentConnManager connection = new PersistentConnManager(app);
        assertFalse(manager.isSilentMode());
        assertFalse(manager.isDisableMode());
        assertFalse(connection.isConnected());
        // With no connection service, sendData with a null ack callback answers
        // RESULT_FAIL_UNKNOWN rather than the not-connected code.
        assertEquals(PersistentConnManager.RESULT_FAIL_UNKNOWN, connection.sendData(new byte[]{1}, null));

        CoreService core = new CoreService();
        core.setSilentMode(true);
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        WatchSystem.addService(app, CoreServiceManager.SERVICE_NAME, core);
        WatchSystem.addService(app, "persistentconn-service", new LoopbackConnectionService());
        // preStartService is called again after registration. From here, managers that were built
        // before either service existed see the core modes and a live connection.
        PersistentConnManager.preStartService(app);
        assertTrue(manager.isSilentMode());
        assertFalse(manager.isDisableMode());
        assertTrue(connection.isConnected());

        // Changes on the binder show up at once, so the manager asks the service on each call
        // instead of caching the mode.
        core.setSilentMode(false);
        core.setDisableMode(true);
        assertFalse(manager.isSilentMode());
        assertTrue(manager.isDisableMode());

        // The core service dies and the system registers its new one.
        CoreService restarted = new CoreService();
        restarted.setSilentMode(true);
        // The replacement is registered before the death recipients run, so any lookup they
        // trigger finds restarted, and the modes then follow its values.
        WatchSystem.addService(app, CoreServiceManager.SERVICE_NAME, restarted);
        // A local Binder never dies, so calling binderDied on each recipient the manager linked to
        // core reproduces the death by hand.
        for (IBinder.DeathRecipient recipient : shadowOf(core).getDeathRecipients()) {
            recipient.binderDied();
        }
        assertTrue(manager.isSilentMode());
        assertFalse(manager.isDisableMode());
    }

    /**
     * Each getter must return its property as set by setIdentity; device "1", for example, gives
     * qr-1, hard-1, id-1, key-1 and imei-1.
     */
    private static void assertIdentity(CoreServiceManager manager, String device) {
        assertEquals("qr-" + device, manager.getQRCode());
        assertEquals("hard-" + device, manager.getHardCode());
        assertEquals("id-" + device, manager.getDeviceId());
        assertEquals("key-" + device, manager.getDeviceKey());
        assertEquals("imei-" + device, manager.getImei());
    }

    private static void setIdentity(String device) {
        ShadowSystemProperties.override("ro.wolf.qrcode", "qr-" + device);
        ShadowSystemProperties.override("ro.wolf.hardcode", "hard-" + device);
        ShadowSystemProperties.override("ro.wolf.deviceid", "id-" + device);
        ShadowSystemProperties.override("ro.wolf.devicekey", "key-" + device);
        ShadowSystemProperties.override("ro.wolf.imei", "imei-" + device);
    }
}
