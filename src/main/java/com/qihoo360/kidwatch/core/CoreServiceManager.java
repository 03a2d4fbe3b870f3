/*
 * Gives callers device identity values and access to a core system service. Identifiers such as
 * the QR code, hard code, device id, device key and IMEI come from the platform manager. Silent
 * and disable mode queries go through a binder proxy kept in a static field that every instance
 * shares. getService looks that binder up by name under a static lock, either on first use or
 * after the cached proxy has been cleared. It then links a death recipient that clears the cache,
 * so the next call looks the binder up again.
 */
package com.qihoo360.kidwatch.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.internal.app.ICoreService;
import com.qihoo360.kidwatch.binder.QihooServiceManager;
import com.wolf.kids.framework.device.WolfPlatformManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

@Deprecated
public class CoreServiceManager {
    private static final String TAG = "Core.Manager";
    private static final boolean DEBUG = true;
    /**
     * Guards the shared proxy, so a lookup in getService and the clearing in the death callback
     * never interleave.
     */
    private static final Object sLock = new Object();
    public static final String BIND_CORE_SERVICE_ACTION = "com.qihoo360.kidwatch.coreservice.ACTION_BIND_CORE_SERVICE";
    /**
     * Null until a lookup succeeds, and null again after the remote process dies.
     */
    private static ICoreService sService;
    ReentrantLock mLock = new ReentrantLock();
    final Condition mCondition = mLock.newCondition();

    public static final String SERVICE_NAME = "core-service";

    private Context mContext;
    public CoreServiceManager(Context context) {

        // Keeps only the application context, so a short-lived context passed in is not retained.
        mContext = context.getApplicationContext();
        getService();
    }

    public static void preBind(Context context) {
        // The instance is discarded, but the lookup its constructor runs leaves the proxy cached
        // for later instances.
        new CoreServiceManager(context);
    }

    public String getQRCode() {
        return WolfPlatformManager.getInstance(mContext).getQRCode();
    }

    public String getHardCode() {
        return WolfPlatformManager.getInstance(mContext).getHardCode();
    }

    public String getDeviceId() {
        return WolfPlatformManager.getInstance(mContext).getDeviceId();
    }

    public String getDeviceKey() {
        return WolfPlatformManager.getInstance(mContext).getDeviceKey();
    }

    public String getImei() {
        return WolfPlatformManager.getInstance(mContext).getImei();
    }

    /**
     * Returns false both when no service is found and when the remote call fails, so callers
     * cannot tell either case from a real false.
     */
    public boolean isSilentMode() {
        ICoreService service = getService();
        if (service != null) {
            try {
                return service.isSilentMode();
            } catch (RemoteException e) {
                loge("isSilentMode exception", e);
            }
        }
        return false;
    }

    public boolean isDisableMode() {
        ICoreService service = getService();
        if (service != null) {
            try {
                return service.isDisableMode();
            } catch (RemoteException e) {
                loge("isDisableMode exception", e);
            }
        }
        return false;
    }

    /**
     * Runs inside getService while sLock is held. Its own getService call re-enters that monitor
     * and gets the proxy just cached. A failed link is only logged, which leaves the proxy cached
     * with no death hook.
     */
    private void initial() {
        ICoreService service = getService();
        if (service != null) {
            try {
                service.asBinder().linkToDeath(sDeathRecipient, 0);
            } catch (RemoteException e) {
                loge("initial exception, " + e + ", " + e.getMessage());
            }
        }
    }

    /**
     * When no binder is registered under the name, this returns null and the lookup is retried on
     * the next call.
     */
    public ICoreService getService() {
        synchronized (sLock) {
            if (sService == null) {
                logd("Service is not connected, connect it, pkg=" + mContext.getPackageName());
                IBinder binder = QihooServiceManager.getInstance(mContext).getService(SERVICE_NAME);
                logd("get the service binder from QihooServiceManager:"+binder);
                if (binder != null) {
                    sService = ICoreService.Stub.asInterface(binder);
                    initial();
                }
            }
            return sService;
        }

    }
    /**
     * These callbacks write the same static proxy, but without taking sLock.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            sService = ICoreService.Stub.asInterface(service);
            logd("Service is connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the cache and binds again with this same connection, so a later connect fills
            // the proxy back in.
            sService = null;
            loge("Service is not connected, try to connect it");
            if (mContext != null) {
                Intent intent = new Intent(BIND_CORE_SERVICE_ACTION);
                intent.setPackage("com.qihoo360.kidwatch");
                mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
            }
        }
    };
    /**
     * Schedules a one-shot timer that calls notifyLock after 500 ms, then blocks on the condition
     * until it is signalled.
     */
    private void waitResponse() {
        loge("Service is connectting and set the timer.....");
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                loge("timer notify the lock");
                notifyLock();
            }
        }, 500);
        mLock.lock();
        try {
            loge("mCondition.await.....");
            mCondition.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mLock.unlock();
    }

    private void notifyLock() {

        // Proceeds only while some thread holds mLock.
        if (mLock.isLocked()) {
            mCondition.notifyAll();
        }

    }

    /**
     * One static recipient serves all instances. Clearing the proxy under sLock makes the next
     * getService redo the lookup.
     */
    private static IBinder.DeathRecipient sDeathRecipient = new IBinder.DeathRecipient() {

        public void binderDied() {
            synchronized (sLock) {
                loge("service is dead, set binder instance to null");
                sService = null;

            }
        }

    };

    private static void logd(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }

    private static void loge(String msg) {
        if (DEBUG)
            Log.e(TAG, msg);
    }

    /**
     * Appends the exception's string form and its message to the text.
     */
    private static void loge(String msg, Exception e) {
        if (DEBUG)
            Log.e(TAG, msg + ", " + e + ", " + e.getMessage());
    }

}
