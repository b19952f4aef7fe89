/*
 * Stand-in for Couchbase Lite 1.4.1 (a small working replacement, not the library): the real one needs native SQLite
 * libraries that exist for no Linux host. Only the members that the app calls; documents are kept in memory per
 * database name and files dir, for the life of the process.
 */
package com.couchbase.lite;

/** One saved revision, as change listeners see it. */
public class DocumentChange {
    private final String documentId;
    private final String revisionId;
    private final boolean deletion;

    DocumentChange(String documentId, String revisionId, boolean deletion) {
        this.documentId = documentId;
        this.revisionId = revisionId;
        this.deletion = deletion;
    }

    public String getDocumentId() {
        return documentId;
    }

    public String getRevisionId() {
        return revisionId;
    }

    public boolean isDeletion() {
        return deletion;
    }
}
