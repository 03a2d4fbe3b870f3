/*
 * Tests the binder registry through its provider. Binders registered through WatchSystem under the
 * system uid come back by name from QihooServiceManager. An unknown or dead name gives null and
 * notifies observers of that name's URI. Registration from an app uid is refused with
 * RemoteException. Insert on the provider URI answers with that URI.
 */
package com.qihoo360.kidwatch.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BinderProviderTest {
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void systemRegistersServicesThatAppsLookUpByName() throws RemoteException {
        IBinder first = new Binder();
        IBinder second = new Binder();
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        WatchSystem.addService(app, "first-service", first);
        WatchSystem.addService(app, "second-service", second);

        // assertSame, not assertEquals: within one process the lookup hands back the very Binder
        // object that was registered.
        assertSame(first, QihooServiceManager.getInstance(app).getService("first-service"));
        assertSame(second, QihooServiceManager.getInstance(app).getService("second-service"));
    }

    @Test
    public void unknownNameGivesNullAndTellsItsObservers() {
        // The observer is registered before the lookup, because the failed lookup is what notifies
        // it.
        List<Uri> told = observe(ProvideUri.BinderUri.buildUri("nobody"));

        assertNull(QihooServiceManager.getInstance(app).getService("nobody"));
        // Exactly one notification is expected for the one failed lookup.
        assertEquals(1, told.size());
    }

    @Test
    public void appCannotRegister() {
        try {
            // No calling uid is set in this test, so the registration runs as the app and must
            // throw; fail catches the case where it is accepted.
            WatchSystem.addService(app, "app-service", new Binder());
            fail("an app registered a service");
        } catch (RemoteException expected) {
        }
        assertNull(QihooServiceManager.getInstance(app).getService("app-service"));
    }

    @Test
    public void pipeGivesLiveBindersAndDropsDeadOnes() throws RemoteException {
        IBinder live = new Binder();
        // A binder whose pingBinder returns false is treated as dead: the pipe answers null for it
        // and notifies that name's URI.
        IBinder dead = new Binder() {
            @Override
            public boolean pingBinder() {
                return false;
            }
        };
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        WatchSystem.addService(app, "live-service", live);
        WatchSystem.addService(app, "dead-service", dead);
        List<Uri> told = observe(ProvideUri.BinderUri.buildUri("dead-service"));
        IBinderPipe pipe = WatchSystem.getPipe(app);

        assertSame(live, pipe.getService("live-service").getBinder());
        assertNull(pipe.getService("dead-service"));
        assertEquals(1, told.size());
        // Afterwards the manager's own lookup of the same name also gives null.
        assertNull(QihooServiceManager.getInstance(app).getService("dead-service"));
    }

    @Test
    public void insertAnswersTheProviderUri() {
        // makeValues(null) gives empty ContentValues; inserting them answers with the provider's
        // CONTENT_URI.
        ContentValues values = BinderProvider.makeValues(null);

        assertEquals(0, values.size());
        assertEquals(ProvideUri.CONTENT_URI, app.getContentResolver().insert(ProvideUri.CONTENT_URI, values));
    }

    private List<Uri> observe(Uri uri) {
        List<Uri> told = new ArrayList<>();
        // A null Handler makes onChange run directly on the notifying thread, so the list is
        // filled before the notifying call returns and no looper needs to run.
        app.getContentResolver().registerContentObserver(uri, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri changed) {
                told.add(changed);
            }
        });
        return told;
    }
}
