/*
 * Hands out IBinder objects by name through a ContentProvider, using one static map shared by the
 * query path and the binder pipe. A query on binder/<name> returns a BinderCursor with the cached
 * binder if it is still alive; otherwise it reports the disconnect to QihooServiceManager and
 * returns null. A query on binder_pipe returns a cursor holding the singleton BinderPipe. Its
 * getService repeats that lookup over IPC, and its addService fills the map for system-UID callers
 * only.
 */
package com.qihoo360.kidwatch.binder;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Binder provider提供一个Binder的服务端控制类，
 * 通过名称从缓存中获取Binder对象
 */
public class BinderProvider extends ContentProvider{
    private static final String TAG = "BinderProvider";
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int BINDER_GET = 18;
    private static final int BINDER_PIPE_GET =19;
    private static final String KEY_VALUES_BINDER = "key_values_binder";
    /**
     * Service name to binder. Filled only by addService and pruned whenever a lookup finds the
     * binder dead. Synchronized, as binder threads read and write it at once.
     */
    private static final Map<String, IBinder> sCacheBinder = Collections.synchronizedMap(new HashMap<>());

    static {
        String authority = "com.qihoo360.kidwatch.binder.BinderProvider";
        // The * matches exactly one segment, so binder/foo maps to BINDER_GET, and its last
        // segment, foo, is the service name.
        matcher.addURI(authority, "binder/*", BINDER_GET);
        matcher.addURI(authority, "binder_pipe", BINDER_PIPE_GET);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        Log.d(TAG, "query uri:" + uri);
        int match = matcher.match(uri);
        switch (match) {
            case BINDER_GET:
                String binderName = uri.getLastPathSegment();
                Log.d(TAG, "query binder name:" + binderName);
                if (binderName != null) {
                    Cursor cursor = getBinder(binderName);
                    Log.d(TAG, "getBinder:" + cursor);
                    if (cursor != null) {
                        return cursor;
                    } else {
                        // A name with no live entry, whether never added or just pruned, is
                        // reported as disconnected and the query returns null.
                        QihooServiceManager.getInstance(getContext()).notifyBinderDisconnected(uri);
                    }
                }
            break;
            case BINDER_PIPE_GET:
                // Every call returns the same pipe, which reads the shared cache.
                return new BinderCursor(BinderPipe.getInstance(getContext()));
            default:
                Log.d(TAG, "have no math the uri");
                break;
        }
        return null;
    }

    /**
     * 通过名称获取到一个Binder
     */
    private Cursor getBinder(@NonNull String binderName) {
        IBinder binder = sCacheBinder.get(binderName);
        if (binder != null) {
            // Both checks must pass before the binder is handed out; a binder failing either is
            // pruned below.
            if (binder.isBinderAlive() && binder.pingBinder()) {
                return new BinderCursor(binder);
            } else {
                // The two-argument remove drops the entry only while it still maps to this dead
                // binder, so a replacement put by addService in the meantime survives.
                sCacheBinder.remove(binderName, binder);
            }
        }
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return ProvideUri.CONTENT_URI;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    /**
     * 将Binder封装在ContentValues中
     * @param binder 封装的Binder
     */
    public static ContentValues makeValues(IBinder binder){
        ContentValues cv = new ContentValues();
        if(binder != null) {
            try {
                // On marshalling failure the error is logged and the ContentValues comes back
                // empty, as it also does for a null binder.
                cv.put(KEY_VALUES_BINDER, ParcelableUtil.marshall(new BinderParcel(binder)));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "make content values from binder error!");
            }
        }
        return cv;
    }

    /**
     * Binder实现
     */
    private static class BinderPipe extends IBinderPipe.Stub{
        private final Context mContext;
        private BinderPipe(Context context){
            // Keeps the application context so the singleton does not hold on to whichever
            // component context first created it.
            this.mContext = context.getApplicationContext();
        }
        private static BinderPipe instance;
        /**
         * Synchronized so concurrent first calls create one instance; the context argument is
         * ignored once the instance exists.
         */
        public static synchronized BinderPipe getInstance(Context context){
            if(instance == null)
                instance = new BinderPipe(context);
            return instance;
        }

        @Override
        public BinderParcel getService(String name) throws RemoteException {
            IBinder binder = sCacheBinder.get(name);
            Log.d(TAG, "[BinderPipe][getService]get the binder from cache:"+name);
            if( binder != null ){
                if(binder.isBinderAlive() && binder.pingBinder()){
                    Log.d(TAG, "[BinderPipe][getService]binder is alive:"+name);
                    return new BinderParcel(binder);
                }
            }
            // Reached on a miss or a dead binder: the conditional remove clears only the failed
            // entry, then the disconnect is reported and null returned.
            sCacheBinder.remove(name, binder);
            QihooServiceManager.getInstance(mContext).notifyBinderDisconnected(ProvideUri.BinderUri.buildUri(name));
            Log.d(TAG, "[BinderPipe][getService]Bider died need notify disconnected:"+name);
            return null;
        }

        @Override
        public void addService(String name, BinderParcel parcel) throws RemoteException {
            // getCallingUid is the UID of the IPC caller, so only system-UID processes may
            // register, and others get a RemoteException.
            if(getCallingUid() == Process.SYSTEM_UID){
                if(parcel != null) {
                    Log.d(TAG, "[BinderPipe][addService]add the binder into cache:"+name);
                    // A later add under the same name replaces the earlier binder; a null parcel
                    // is silently ignored.
                    sCacheBinder.put(name, parcel.getBinder());
                }
            } else {
                throw new RemoteException("Has no permission to add the service:"+ name);
            }
        }
    }
}
