package com.qihoo360.kidwatch.binder;

parcelable BinderParcel;
