/*
 * Stand-in for Couchbase Lite 1.4.1 (a small working replacement, not the library): the real one needs native SQLite
 * libraries that exist for no Linux host. Only the members that the app calls; documents are kept in memory per
 * database name and files dir, for the life of the process.
 */
package com.couchbase.lite;

import java.io.File;

/** Where a manager keeps its databases. */
public interface Context {
    File getFilesDir();
}
