// Stand-in for the watch's system side, which can't be had here: it hands the binders of its
// services to the registry through the binder pipe, as the system does when it starts them.
// The registry takes them only from the system uid.
package com.android.server;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import com.qihoo360.kidwatch.binder.BinderCursor;
import com.qihoo360.kidwatch.binder.BinderParcel;
import com.qihoo360.kidwatch.binder.IBinderPipe;
import com.qihoo360.kidwatch.binder.ProvideUri;

public class WatchSystem {
    public static void addService(Context context, String name, IBinder service) throws RemoteException {
        getPipe(context).addService(name, new BinderParcel(service));
    }

    public static IBinderPipe getPipe(Context context) {
        Uri pipeUri = Uri.withAppendedPath(ProvideUri.CONTENT_URI, "binder_pipe");
        try (Cursor cursor = context.getContentResolver().query(pipeUri, null, null, null, null)) {
            return IBinderPipe.Stub.asInterface(BinderCursor.makeBinder(cursor));
        }
    }
}
