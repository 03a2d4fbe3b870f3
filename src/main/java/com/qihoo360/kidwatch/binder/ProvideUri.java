/*
 * Builds the provider's content URIs: the fixed authority URI, and one URI per service name below
 * its binder path.
 */
package com.qihoo360.kidwatch.binder;

import android.net.Uri;

/**
 * BinderProvider的Uri
 */
public class ProvideUri {
    public static final Uri CONTENT_URI = Uri.parse("content://com.qihoo360.kidwatch.binder.BinderProvider");

    public static class BinderUri {
        /**
         * 名称为name的Binder的Uri: binder/name
         */
        public static Uri buildUri(String name) {
            // For example, name "x" gives the authority URI followed by /binder/x; appendPath
            // encodes the name, so a slash inside it stays in one segment.
            return CONTENT_URI.buildUpon().appendPath("binder").appendPath(name).build();
        }
    }
}
