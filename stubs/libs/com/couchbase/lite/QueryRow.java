/*
 * Stand-in for Couchbase Lite 1.4.1 (a small working replacement, not the library): the real one needs native SQLite
 * libraries that exist for no Linux host. Only the members that the app calls; documents are kept in memory per
 * database name and files dir, for the life of the process.
 */
package com.couchbase.lite;

/** A query's row: the key that was emitted and its document. */
public class QueryRow {
    private final Object key;
    private final Document document;

    QueryRow(Object key, Document document) {
        this.key = key;
        this.document = document;
    }

    /**
     * This is package-private here, unlike Couchbase Lite, where getKey is public.
     */
    Object getKey() {
        return key;
    }

    public Document getDocument() {
        return document;
    }
}
