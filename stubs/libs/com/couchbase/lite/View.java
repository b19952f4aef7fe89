/*
 * Stand-in for Couchbase Lite 1.4.1 (a small working replacement, not the library): the real one needs native SQLite
 * libraries that exist for no Linux host. Only the members that the app calls; documents are kept in memory per
 * database name and files dir, for the life of the process.
 */
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A view: its map function runs over the live documents when it is queried. */
public class View {
    private final Database database;
    private final String name;
    private Mapper mapper;
    private String version;

    View(Database database, String name) {
        this.database = database;
        this.name = name;
    }

    /** Sets the map function; true if it or its version changed. */
    public boolean setMap(Mapper mapper, String version) {
        boolean changed = this.mapper == null || !version.equals(this.version);
        this.mapper = mapper;
        this.version = version;
        return changed;
    }

    public Query createQuery() {
        return new Query(database, this);
    }

    /**
     * Rows stay in document order, while Couchbase Lite sorts a view's rows by their emitted key.
     */
    List<QueryRow> rows() {
        final List<QueryRow> rows = new ArrayList<>();
        if (mapper != null) {
            for (final Document document : database.liveDocuments()) {
                mapper.map(Collections.unmodifiableMap(document.getProperties()), new Emitter() {
                    @Override
                    public void emit(Object key, Object value) {
                        rows.add(new QueryRow(key, document));
                    }
                });
            }
        }
        return rows;
    }

    @Override
    public String toString() {
        return "View[" + name + "]";
    }
}
