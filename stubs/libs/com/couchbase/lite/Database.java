/*
 * Stand-in for Couchbase Lite 1.4.1 (a small working replacement, not the library): the real one needs native SQLite
 * libraries that exist for no Linux host. Only the members that the app calls; documents are kept in memory per
 * database name and files dir, for the life of the process.
 */
package com.couchbase.lite;

import com.couchbase.lite.replicator.Replication;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** A database: its documents, views and change listeners. */
public class Database {

    public interface ChangeListener {
        void changed(ChangeEvent event);
    }

    public static class ChangeEvent {
        private final List<DocumentChange> changes;

        ChangeEvent(List<DocumentChange> changes) {
            this.changes = changes;
        }

        public List<DocumentChange> getChanges() {
            return changes;
        }
    }

    private final String name;
    private final Map<String, Document> documents = new LinkedHashMap<>();
    private final Map<String, View> views = new LinkedHashMap<>();
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
    private long lastSequence;
    private volatile boolean deleted;

    Database(String name) {
        this.name = name;
    }

    boolean isDeleted() {
        return deleted;
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    /** Deletes the database; the manager opens a new, empty one under the same name. */
    public synchronized void delete() throws CouchbaseLiteException {
        deleted = true;
        documents.clear();
        views.clear();
    }

    /** The document, deleted ones included, or null if it was never saved. */
    public synchronized Document getExistingDocument(String documentId) {
        Document document = documents.get(documentId);
        return document != null && document.getCurrentRevisionId() != null ? document : null;
    }

    /** The document, created (unsaved) if there is none. */
    public synchronized Document getDocument(String documentId) {
        Document document = documents.get(documentId);
        if (document == null) {
            document = new Document(this, documentId);
            documents.put(documentId, document);
        }
        return document;
    }

    public Document createDocument() {
        return getDocument(UUID.randomUUID().toString());
    }

    public Query createAllDocumentsQuery() {
        return new Query(this, null);
    }

    public synchronized View getExistingView(String viewName) {
        return views.get(viewName);
    }

    public synchronized View getView(String viewName) {
        View view = views.get(viewName);
        if (view == null) {
            view = new View(this, viewName);
            views.put(viewName, view);
        }
        return view;
    }

    public Replication createPushReplication(URL remote) {
        return new Replication(this, remote, true);
    }

    public Replication createPullReplication(URL remote) {
        return new Replication(this, remote, false);
    }

    /** The saved documents that are not deleted. */
    synchronized List<Document> liveDocuments() {
        List<Document> live = new ArrayList<>();
        for (Document document : documents.values()) {
            if (document.getCurrentRevisionId() != null && !document.isDeleted()) {
                live.add(document);
            }
        }
        return live;
    }

    /** For push replication: the saved documents whose last change came after the sequence, in order. */
    public synchronized List<Document> changesSince(long sequence) {
        List<Document> changed = new ArrayList<>();
        for (Document document : documents.values()) {
            if (document.getSequence() > sequence) {
                changed.add(document);
            }
        }
        Collections.sort(changed, (a, b) -> Long.compare(a.getSequence(), b.getSequence()));
        return changed;
    }

    synchronized long nextSequence() {
        return ++lastSequence;
    }

    void changed(Document document) {
        List<DocumentChange> changes = Collections.singletonList(
                new DocumentChange(document.getId(), document.getCurrentRevisionId(), document.isDeleted()));
        for (ChangeListener listener : listeners) {
            listener.changed(new ChangeEvent(changes));
        }
    }

    @Override
    public String toString() {
        return "Database[" + name + "]";
    }
}
