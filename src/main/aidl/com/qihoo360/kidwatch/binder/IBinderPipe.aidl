package com.qihoo360.kidwatch.binder;

import com.qihoo360.kidwatch.binder.BinderParcel;

interface IBinderPipe {
    BinderParcel getService(String name);
    void addService(String name, in BinderParcel parcel);
}
