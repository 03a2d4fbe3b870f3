/*
 * Carries an IBinder through a ContentProvider query result. The binder travels in the cursor's
 * extras Bundle rather than in any row, and makeBinder reads it back on the receiving side.
 */
package com.qihoo360.kidwatch.binder;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Binder通信的Cursor载体
 */
public class BinderCursor extends MatrixCursor {
    private static final String DEFAULT_COLUMN = "default_column";
    private static final String KEY_BINDER = "KEY_BINDER";
    Bundle mExtras = new Bundle();
    private IBinder mBinder;

    public BinderCursor(IBinder binder) {
        // A single placeholder column is enough, since no rows are ever added and callers only
        // read the extras.
        this(new String[]{DEFAULT_COLUMN});
        mBinder = binder;
        mExtras.putBinder(KEY_BINDER, binder);
    }

    private BinderCursor(String[] columnNames) {
        super(columnNames);
    }

    @Override
    public Bundle getExtras() {
        return mExtras;
    }

    public IBinder getBinder(){
        return mExtras.getBinder(KEY_BINDER);
    }

    /**
     * 从Cursor中获取Binder对象
     */
    public static IBinder makeBinder(Cursor cur){
        // Returns null when the cursor, its extras, or the binder entry is absent.
        if(cur != null){
            Bundle bundle = cur.getExtras();
            if(bundle != null) {
                return bundle.getBinder(KEY_BINDER);
            }
        }
        return null;
    }

}
