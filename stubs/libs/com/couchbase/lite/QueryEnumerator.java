/*
 * Stand-in for Couchbase Lite 1.4.1 (a small working replacement, not the library): the real one needs native SQLite
 * libraries that exist for no Linux host. Only the members that the app calls; documents are kept in memory per
 * database name and files dir, for the life of the process.
 */
package com.couchbase.lite;

import java.util.Iterator;
import java.util.List;

/** The rows that a query gave, in order. */
public class QueryEnumerator implements Iterator<QueryRow> {
    private final Iterator<QueryRow> rows;

    QueryEnumerator(List<QueryRow> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    /**
     * Past the last row this throws NoSuchElementException, unlike Couchbase Lite, which returns
     * null.
     */
    @Override
    public QueryRow next() {
        return rows.next();
    }
}
