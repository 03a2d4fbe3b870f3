/*
 * Looks up service binders by name through the binder content provider. getService queries that
 * name's URI, turns the returned cursor into a binder with BinderCursor.makeBinder, and then
 * closes the cursor. One instance is kept per process; it is created lazily under the class lock.
 */
package com.qihoo360.kidwatch.binder;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

/**
 * 通过BinderProvider按名称获取系统注册的服务Binder，每个进程一个实例
 */
public class QihooServiceManager {
    private static QihooServiceManager sInstance;
    private final Context mContext;

    private QihooServiceManager(Context context) {
        // Keeping only the application context stops the process-wide singleton from holding on to
        // the caller's activity or service context.
        mContext = context.getApplicationContext();
    }

    public static synchronized QihooServiceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new QihooServiceManager(context);
        }
        return sInstance;
    }

    /**
     * 获取名称为name的服务Binder，没有注册或已死亡时返回null
     */
    public IBinder getService(String name) {
        // query may return null. The cursor goes to makeBinder unchanged, and the finally block
        // closes it only when it is non-null.
        Cursor cursor = mContext.getContentResolver().query(ProvideUri.BinderUri.buildUri(name), null, null, null, null);
        try {
            return BinderCursor.makeBinder(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 通知监听该Uri的ContentObserver：Binder已断开
     */
    public void notifyBinderDisconnected(Uri uri) {
        mContext.getContentResolver().notifyChange(uri, null);
    }
}
