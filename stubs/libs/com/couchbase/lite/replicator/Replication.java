/*
 * Stand-in for Couchbase Lite 1.4.1 (a small working replacement, not the library): the real one needs native SQLite
 * libraries that exist for no Linux host. Only the members that the app calls; documents are kept in memory per
 * database name and files dir, for the life of the process.
 */
package com.couchbase.lite.replicator;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One direction of replication with a Sync Gateway, over its REST API: a push posts the documents changed since
 * its last checkpoint to _bulk_docs, a pull reads _changes since its last checkpoint and saves the revisions it
 * gets. One-shot runs once; continuous goes on every half second, idle in between, until stopped. Each status
 * change and each batch moved is a change event.
 */
public class Replication {

    public enum ReplicationStatus {
        REPLICATION_STOPPED, REPLICATION_OFFLINE, REPLICATION_IDLE, REPLICATION_ACTIVE
    }

    public interface ChangeListener {
        void changed(ChangeEvent event);
    }

    public static class ChangeEvent {
        private final Replication source;
        private final Throwable error;

        ChangeEvent(Replication source, Throwable error) {
            this.source = source;
            this.error = error;
        }

        public Throwable getError() {
            return error;
        }

        public int getChangeCount() {
            return source.changeCount;
        }

        public int getCompletedChangeCount() {
            return source.completedChangeCount;
        }
    }

    private static final long POLL_MS = 500;

    private final Database database;
    private final String remote;
    private final boolean push;
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
    private boolean continuous;
    private String cookie;
    private volatile ReplicationStatus status = ReplicationStatus.REPLICATION_STOPPED;
    private volatile boolean stopped;
    private volatile int changeCount;
    private volatile int completedChangeCount;
    /**
     * Kept only in memory in this stub, so every new Replication starts from sequence 0; Couchbase
     * Lite saves its checkpoint in a local document and resumes from it.
     */
    private long checkpoint;
    private Thread worker;

    public Replication(Database database, URL remote, boolean push) {
        this.database = database;
        this.remote = remote.toString().replaceAll("/+$", "");
        this.push = push;
    }

    public void setCookie(String name, String value, String path, long maxAge, boolean secure, boolean httpOnly) {
        // This stub keeps only name and value and ignores path, maxAge, secure and httpOnly, which
        // Couchbase Lite stores with the cookie.
        cookie = name + "=" + value;
    }

    public void setContinuous(boolean continuous) {
        this.continuous = continuous;
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public ReplicationStatus getStatus() {
        return status;
    }

    public synchronized void start() {
        stopped = false;
        setStatus(ReplicationStatus.REPLICATION_ACTIVE);
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                replicate();
            }
        });
        worker.start();
    }

    public synchronized void stop() {
        stopped = true;
        if (worker != null) {
            worker.interrupt();
        }
        setStatus(ReplicationStatus.REPLICATION_STOPPED);
    }

    private void replicate() {
        try {
            do {
                int moved = push ? pushChanges() : pullChanges();
                if (moved > 0) {
                    setStatus(ReplicationStatus.REPLICATION_ACTIVE);
                    changeCount += moved;
                    completedChangeCount += moved;
                    fire(null);
                }
                if (continuous && !stopped) {
                    setStatus(ReplicationStatus.REPLICATION_IDLE);
                    // This stub polls every half second; Couchbase Lite's continuous pull follows
                    // the server's _changes feed instead.
                    Thread.sleep(POLL_MS);
                }
            } while (continuous && !stopped);
        } catch (InterruptedException e) {
            return;
        } catch (IOException e) {
            // Any error, an HTTP error status included, ends even a continuous run here; Couchbase
            // Lite retries a continuous replication after transient network errors.
            fire(e);
        }
        setStatus(ReplicationStatus.REPLICATION_STOPPED);
    }

    private int pushChanges() throws IOException {
        List<Document> changed = database.changesSince(checkpoint);
        if (changed.isEmpty()) {
            return 0;
        }
        JSONArray docs = new JSONArray();
        long sequence = checkpoint;
        for (Document document : changed) {
            sequence = Math.max(sequence, document.getSequence());
            docs.put(new JSONObject(document.getProperties()));
        }
        try {
            // This stub posts every changed document; Couchbase Lite first asks _revs_diff which
            // revisions the server lacks.
            request("POST", "/_bulk_docs", new JSONObject().put("docs", docs).put("new_edits", false).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
        checkpoint = sequence;
        return changed.size();
    }

    private int pullChanges() throws IOException {
        try {
            JSONObject changes = new JSONObject(request("GET", "/_changes?include_docs=true&since=" + checkpoint, null));
            JSONArray results = changes.getJSONArray("results");
            int moved = 0;
            for (int i = 0; i < results.length(); i++) {
                JSONObject doc = results.getJSONObject(i).getJSONObject("doc");
                if (database.getDocument(doc.getString("_id")).putRevision(toMap(doc))) {
                    moved++;
                }
            }
            checkpoint = changes.getLong("last_seq");
            return moved;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private String request(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(remote + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Cookie", cookie);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        if (code >= 300) {
            throw new RemoteRequestResponseException(code, connection.getResponseMessage());
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                data.write(buffer, 0, n);
            }
            return data.toString("UTF-8");
        }
    }

    private synchronized void setStatus(ReplicationStatus newStatus) {
        if (status != newStatus) {
            status = newStatus;
            fire(null);
        }
    }

    private void fire(Throwable error) {
        for (ChangeListener listener : listeners) {
            listener.changed(new ChangeEvent(this, error));
        }
    }

    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toValue(object.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(toValue(((JSONArray) value).get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
