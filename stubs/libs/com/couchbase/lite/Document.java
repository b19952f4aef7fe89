/*
 * Stand-in for Couchbase Lite 1.4.1 (a small working replacement, not the library): the real one needs native SQLite
 * libraries that exist for no Linux host. Only the members that the app calls; documents are kept in memory per
 * database name and files dir, for the life of the process.
 */
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** A document: its current revision's id and properties, "_id" and "_rev" among them. */
public class Document {

    public interface DocumentUpdater {
        boolean update(UnsavedRevision newRevision);
    }

    private final Database database;
    private final String id;
    private String revisionId;
    private Map<String, Object> properties;
    private boolean deleted;
    private long sequence;

    Document(Database database, String id) {
        this.database = database;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public synchronized boolean isDeleted() {
        return deleted;
    }

    synchronized String getCurrentRevisionId() {
        return revisionId;
    }

    /** The database's sequence number of the document's last change. */
    public synchronized long getSequence() {
        return sequence;
    }

    /** The current revision's properties, or null before the first save. */
    public synchronized Map<String, Object> getProperties() {
        return properties == null ? null : Collections.unmodifiableMap(properties);
    }

    /** The leaf revisions: the stand-in keeps one, the current revision. */
    public synchronized List<SavedRevision> getConflictingRevisions() throws CouchbaseLiteException {
        List<SavedRevision> revisions = new ArrayList<>();
        if (revisionId != null) {
            revisions.add(new SavedRevision(this, revisionId, properties));
        }
        return revisions;
    }

    /** Saves the properties as a new revision; their "_rev" must name the current revision. */
    public SavedRevision putProperties(Map<String, Object> newProperties) throws CouchbaseLiteException {
        return save(newProperties, Boolean.TRUE.equals(newProperties.get("_deleted")), (String) newProperties.get("_rev"), false);
    }

    /** Hands the updater a new revision of the current one and saves it, unless the updater answers false. */
    public SavedRevision update(DocumentUpdater updater) throws CouchbaseLiteException {
        UnsavedRevision newRevision = createRevision();
        if (!updater.update(newRevision)) {
            return null;
        }
        return newRevision.save();
    }

    synchronized UnsavedRevision createRevision() {
        return new UnsavedRevision(this, revisionId, properties);
    }

    SavedRevision save(Map<String, Object> newProperties, boolean deletion, String parentRevisionId, boolean allowConflict)
            throws CouchbaseLiteException {
        SavedRevision saved;
        synchronized (this) {
            if (!allowConflict && !Objects.equals(parentRevisionId, revisionId)) {
                throw new CouchbaseLiteException("Document update conflict", new Status(Status.CONFLICT));
            }
            int generation = revisionId == null ? 0 : Integer.parseInt(revisionId.substring(0, revisionId.indexOf('-')));
            // Here the suffix is random, so two identical saves get different ids. Couchbase Lite
            // instead derives it from a digest of the revision. For example, parent "3-..." gives
            // "4-" followed by 32 hex digits.
            String newRevisionId = (generation + 1) + "-" + UUID.randomUUID().toString().replace("-", "");
            Map<String, Object> stored = new HashMap<>();
            for (Map.Entry<String, Object> entry : newProperties.entrySet()) {
                if (!entry.getKey().startsWith("_")) {
                    stored.put(entry.getKey(), entry.getValue());
                }
            }
            saved = store(newRevisionId, stored, deletion);
        }
        database.changed(this);
        return saved;
    }

    /** For pull replication: takes a revision from the server as it is; false if it is the current one. */
    public boolean putRevision(Map<String, Object> revision) {
        synchronized (this) {
            String newRevisionId = (String) revision.get("_rev");
            if (newRevisionId.equals(revisionId)) {
                return false;
            }
            Map<String, Object> stored = new HashMap<>(revision);
            stored.keySet().removeIf(key -> key.startsWith("_"));
            store(newRevisionId, stored, Boolean.TRUE.equals(revision.get("_deleted")));
        }
        database.changed(this);
        return true;
    }

    private SavedRevision store(String newRevisionId, Map<String, Object> stored, boolean deletion) {
        stored.put("_id", id);
        stored.put("_rev", newRevisionId);
        if (deletion) {
            stored.put("_deleted", true);
        }
        revisionId = newRevisionId;
        properties = stored;
        deleted = deletion;
        sequence = database.nextSequence();
        return new SavedRevision(this, revisionId, properties);
    }
}
