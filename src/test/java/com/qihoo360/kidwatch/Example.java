/*
 * Runs the whole flow under Robolectric. It sets the watch's identity properties and registers a
 * CoreService and a LoopbackConnectionService while the calling uid is SYSTEM_UID, because the
 * registry refuses registrations from an app uid. It then switches back to the process's own uid
 * and acts as an app: it reads identity and modes through CoreServiceManager, sends data through
 * PersistentConnManager, and round-trips text through EncryptionUtil. Registration has to come
 * first, because the app side looks the services up by name.
 */
package com.qihoo360.kidwatch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Process;

import com.android.internal.app.CoreService;
import com.android.server.WatchSystem;
import com.qihoo360.kidwatch.core.CoreServiceManager;
import com.qihoo360.kidwatch.persistentconn.LoopbackConnectionService;
import com.qihoo360.kidwatch.persistentconn.PersistentConnManager;
import com.qihoo360.kidwatch.util.EncryptionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.charset.StandardCharsets;

/**
 * The example: the watch's system side registers its services, then an app uses the library.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();

        // The watch: its identity, and its system side registering the services as the system uid.
        ShadowSystemProperties.override("ro.wolf.qrcode", "QR-20261215");
        ShadowSystemProperties.override("ro.wolf.hardcode", "HW-7F3A");
        ShadowSystemProperties.override("ro.wolf.deviceid", "DEV-0042");
        ShadowSystemProperties.override("ro.wolf.devicekey", "KEY-9C1E");
        ShadowSystemProperties.override("ro.wolf.imei", "860000000000042");
        CoreService coreService = new CoreService();
        // Silent mode is set on the binder before registration, so the app side below should
        // report silent mode true and disable mode false.
        coreService.setSilentMode(true);
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        WatchSystem.addService(app, CoreServiceManager.SERVICE_NAME, coreService);
        WatchSystem.addService(app, "persistentconn-service", new LoopbackConnectionService());
        // From here on, calls run as an ordinary app rather than as the system.
        ShadowBinder.setCallingUid(Process.myUid());

        // An app on the watch.
        PersistentConnManager.preStartService(app);
        CoreServiceManager core = new CoreServiceManager(app);
        // The identity getters read the ro.wolf properties set above, so getDeviceId, for example,
        // gives DEV-0042.
        System.out.println("QR code: " + core.getQRCode() + ", hard code: " + core.getHardCode()
                + ", device id: " + core.getDeviceId() + ", device key: " + core.getDeviceKey() + ", IMEI: " + core.getImei());
        System.out.println("silent mode: " + core.isSilentMode() + ", disable mode: " + core.isDisableMode());

        PersistentConnManager connection = new PersistentConnManager(app);
        // Adding a connection callback reports the current state straight away, as
        // PersistentConnManagerTest shows, so this prints connected before any send.
        connection.addCallback(connected -> System.out.println("connection state: " + (connected ? "connected" : "disconnected")));
        connection.addCallback(new PersistentConnManager.DataCallback() {
            @Override
            public void onReceiveData(byte[] data) {
                System.out.println("received data: " + new String(data, StandardCharsets.UTF_8));
            }

            @Override
            public void onReceiveAck(String ackId) {
                System.out.println("received ack: " + ackId);
            }
        });
        // The loopback answers at once and sendData returns its code, but the data, ack and
        // message-acked prints only appear once the main looper runs below.
        int result = connection.sendData("hello from the watch".getBytes(StandardCharsets.UTF_8), new PersistentConnManager.AckCallback() {
            @Override
            public void onReceiveAck(String ack) {
                System.out.println("message acked: " + ack);
            }

            @Override
            public void onWaitAckTimeout() {
                System.out.println("message ack timed out");
            }

            @Override
            public long getTimeout() {
                return 5000L;
            }
        });
        System.out.println("sendData: " + connection.resultCodeToString(result));
        // Draining the main looper delivers the queued callbacks; without this, nothing from
        // sendData would print.
        shadowOf(Looper.getMainLooper()).idle();
        // sendDataSync takes no ack callback, but its data still reaches the data callback,
        // together with its own ack id.
        result = connection.sendDataSync("sent in sync".getBytes(StandardCharsets.UTF_8), 5000L);
        System.out.println("sendDataSync: " + connection.resultCodeToString(result));
        shadowOf(Looper.getMainLooper()).idle();

        // encrypt gives a string that decrypt turns back into the same text, using the same device
        // properties.
        String encrypted = EncryptionUtil.encrypt(app, "where is my watch?");
        System.out.println("encrypted: " + encrypted + ", decrypted: " + EncryptionUtil.decrypt(app, encrypted));
    }
}
