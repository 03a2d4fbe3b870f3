/*
 * Wraps one IBinder so it can travel inside a Parcel. writeToParcel writes it as a strong binder
 * and CREATOR reads it back the same way, so getBinder on the receiving side gives the sender's
 * binder, or a proxy to it when the Parcel crosses processes.
 */
package com.qihoo360.kidwatch.binder;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 携带一个Binder对象的Parcelable，用于通过IBinderPipe传递服务
 */
public class BinderParcel implements Parcelable {
    private final IBinder mBinder;

    public BinderParcel(IBinder binder) {
        mBinder = binder;
    }

    public IBinder getBinder() {
        return mBinder;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(mBinder);
    }

    public static final Creator<BinderParcel> CREATOR = new Creator<BinderParcel>() {
        @Override
        public BinderParcel createFromParcel(Parcel source) {
            return new BinderParcel(source.readStrongBinder());
        }

        @Override
        public BinderParcel[] newArray(int size) {
            return new BinderParcel[size];
        }
    };
}
