/*
 * Stand-in for Couchbase Lite 1.4.1 (a small working replacement, not the library): the real one needs native SQLite
 * libraries that exist for no Linux host. Only the members that the app calls; documents are kept in memory per
 * database name and files dir, for the life of the process.
 */
package com.couchbase.lite;

/** An HTTP-like status code with its message. */
public class Status {
    public static final int CONFLICT = 409;

    private final int code;

    public Status(int code) {
        this.code = code;
    }

    public int getHTTPCode() {
        return code;
    }

    public String getHTTPMessage() {
        return code == CONFLICT ? "conflict" : "status " + code;
    }
}
