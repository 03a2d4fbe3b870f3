/*
 * Flattens a Parcelable to bytes by writing it with flags 0 into a pooled Parcel; the finally
 * block recycles that Parcel even when writing throws.
 */
package com.qihoo360.kidwatch.binder;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable序列化工具
 */
public class ParcelableUtil {
    /**
     * 将Parcelable写入Parcel并返回其字节
     */
    public static byte[] marshall(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }
}
