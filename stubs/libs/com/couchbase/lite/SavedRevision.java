/*
 * Stand-in for Couchbase Lite 1.4.1 (a small working replacement, not the library): the real one needs native SQLite
 * libraries that exist for no Linux host. Only the members that the app calls; documents are kept in memory per
 * database name and files dir, for the life of the process.
 */
package com.couchbase.lite;

import java.util.Collections;
import java.util.Map;

/** A revision that was saved. */
public class SavedRevision {
    private final Document document;
    private final String id;
    private final Map<String, Object> properties;

    SavedRevision(Document document, String id, Map<String, Object> properties) {
        this.document = document;
        this.id = id;
        this.properties = properties;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    /** A new revision whose parent is this one. */
    public UnsavedRevision createRevision() {
        return new UnsavedRevision(document, id, properties);
    }
}
