/*
 * Stand-in for Couchbase Lite 1.4.1 (a small working replacement, not the library): the real one needs native SQLite
 * libraries that exist for no Linux host. Only the members that the app calls; documents are kept in memory per
 * database name and files dir, for the life of the process.
 */
package com.couchbase.lite.android;

import com.couchbase.lite.Context;

import java.io.File;

/** An Android context as Couchbase Lite's context. */
public class AndroidContext implements Context {
    private final android.content.Context context;

    public AndroidContext(android.content.Context context) {
        this.context = context;
    }

    @Override
    public File getFilesDir() {
        return context.getFilesDir();
    }
}
