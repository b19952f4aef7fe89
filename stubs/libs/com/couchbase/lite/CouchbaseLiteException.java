/*
 * Stand-in for Couchbase Lite 1.4.1 (a small working replacement, not the library): the real one needs native SQLite
 * libraries that exist for no Linux host. Only the members that the app calls; documents are kept in memory per
 * database name and files dir, for the life of the process.
 */
package com.couchbase.lite;

public class CouchbaseLiteException extends Exception {
    private final Status status;

    public CouchbaseLiteException(String message, Status status) {
        super(message);
        this.status = status;
    }

    public Status getCBLStatus() {
        return status;
    }
}
