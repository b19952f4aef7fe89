/*
 * Stand-in for Couchbase Lite 1.4.1 (a small working replacement, not the library): the real one needs native SQLite
 * libraries that exist for no Linux host. Only the members that the app calls; documents are kept in memory per
 * database name and files dir, for the life of the process.
 */
package com.couchbase.lite;

import java.util.HashMap;
import java.util.Map;

/** A new revision being edited; save() makes it the document's current revision. */
public class UnsavedRevision {
    private final Document document;
    private final String parentRevisionId;
    private Map<String, Object> properties;
    private boolean deletion;

    UnsavedRevision(Document document, String parentRevisionId, Map<String, Object> parentProperties) {
        this.document = document;
        this.parentRevisionId = parentRevisionId;
        this.properties = parentProperties == null ? new HashMap<String, Object>() : new HashMap<>(parentProperties);
        this.properties.remove("_deleted");
    }

    /** The properties to be saved, "_id" and "_rev" included; changes to the map are saved. */
    public Map<String, Object> getProperties() {
        return properties;
    }

    /** The properties without the special ones that start with "_". */
    public Map<String, Object> getUserProperties() {
        Map<String, Object> user = new HashMap<>(properties);
        user.keySet().removeIf(key -> key.startsWith("_"));
        return user;
    }

    /** Replaces the user properties, keeping the special ones. */
    public void setUserProperties(Map<String, Object> userProperties) {
        Map<String, Object> merged = new HashMap<>(userProperties);
        merged.keySet().removeIf(key -> key.startsWith("_"));
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            if (entry.getKey().startsWith("_")) {
                merged.put(entry.getKey(), entry.getValue());
            }
        }
        properties = merged;
    }

    public void setProperties(Map<String, Object> newProperties) {
        properties = new HashMap<>(newProperties);
    }

    public void setIsDeletion(boolean isDeletion) {
        deletion = isDeletion;
    }

    public SavedRevision save() throws CouchbaseLiteException {
        return save(false);
    }

    /** allowConflict saves even when the parent is no longer the current revision. */
    public SavedRevision save(boolean allowConflict) throws CouchbaseLiteException {
        return document.save(properties, deletion, parentRevisionId, allowConflict);
    }
}
