/*
 * Stand-in for Couchbase Lite 1.4.1 (a small working replacement, not the library): the real one needs native SQLite
 * libraries that exist for no Linux host. Only the members that the app calls; documents are kept in memory per
 * database name and files dir, for the life of the process.
 */
package com.couchbase.lite.router;

/**
 * The real one registers the "cblite:" URL scheme for the library's REST router; the stand-in has no router,
 * and nothing in the app opens such URLs, so registering does nothing.
 */
public class URLStreamHandlerFactory {
    public static void registerSelfIgnoreError() {
    }
}
