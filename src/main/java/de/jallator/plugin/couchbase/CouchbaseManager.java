/*
 * Wraps one Couchbase Lite database for the plugin: init opens it and must run before any other
 * method, the replication methods start push/pull sync and stream progress to a Cordova callback,
 * and the document methods read and write JSON. Every read path passes documents through
 * resolveConflicts, which picks a random winner among conflicting revisions, and every returned
 * document has its "_id" renamed to "id". JSON input is converted to maps and arrays before
 * storage. The push and pull fields hold the most recently started replications so clearDatabase
 * can stop them.
 */
package de.jallator.plugin.couchbase;

import android.app.Activity;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.DocumentChange;
import com.couchbase.lite.Manager;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;
import com.couchbase.lite.android.AndroidContext;
import com.couchbase.lite.replicator.RemoteRequestResponseException;
import com.couchbase.lite.replicator.Replication;
import com.couchbase.lite.router.URLStreamHandlerFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide holder of the Couchbase Lite manager and the "jallator_main" database, created lazily
 * through the holder idiom.
 */
public class CouchbaseManager {

    private Manager manager;
    private Database db;
    /**
     * Replaced each time a replication starts; only the latest pair is stopped by clearDatabase.
     */
    private Replication push;
    private Replication pull;
    /**
     * Shared source for picking conflict winners in resolveConflicts.
     */
    private Random mRng = new Random();
    /**
     * Written into "userId" of each created document; null until setUserId, and init resets it, so
     * setUserId must follow init.
     */
    private String mUserId = null;

    private CouchbaseManager() {
    }

    private static class LazyHolder {
        private static final CouchbaseManager INSTANCE = new CouchbaseManager();
    }

    public static CouchbaseManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    // Initialize the library and create the database
    public void init(Activity activity) throws CouchbaseLiteException, IOException {
        URLStreamHandlerFactory.registerSelfIgnoreError();
        manager = new Manager(new AndroidContext(activity), Manager.DEFAULT_OPTIONS);
        db = manager.getDatabase("jallator_main");
        Installer installer = new Installer();
        // Installer prepares the freshly opened database; clearDatabase repeats the same step
        // after recreating it.
        installer.setupDatabase(db);
        mUserId = null;
        Log.d("Database", "Database initialized");
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    /**
     * Turns a replication failure into an error result: server responses give {error, code,
     * message}, plugin exceptions their own JSON, anything else its message. Keeping the callback
     * lets later progress results still reach the same JavaScript callback.
     */
    private void handleReplicationError(Exception e, final CallbackContext callbackContext) {
        PluginResult res;
        if (e instanceof RemoteRequestResponseException) {
            RemoteRequestResponseException exception = (RemoteRequestResponseException) e;
            JSONObject resObj = new JSONObject();
            try {
                resObj.put("error", true);
                resObj.put("code", exception.getCode());
                resObj.put("message", exception.getMessage());
            } catch (JSONException ex) { }
            res = new PluginResult(PluginResult.Status.ERROR, resObj);

        } else if (e instanceof CouchbasePluginException) {
            res = new PluginResult(PluginResult.Status.ERROR, ((CouchbasePluginException) e).toJson());

        } else {
            res = new PluginResult(PluginResult.Status.ERROR, e.getMessage());

        }
        res.setKeepCallback(true);
        callbackContext.sendPluginResult(res);
    }

    // Start a one-shot replication of the local database. Notify on progress
    public void runOneShotReplication(String serverUrl, String sessionId, final CallbackContext callbackContext) throws MalformedURLException, CouchbasePluginException {

        // false selects one-shot mode; the listener sends each progress event as an OK result with
        // the callback kept open, so one callback receives the whole stream.
        PushPullReplication ppr = new PushPullReplication(db, serverUrl, sessionId, false, new PushPullReplicationListener() {
            @Override
            public void onChange(String tag, int changeCount, int completedChangeCount) {
                JSONObject resObj = new JSONObject();
                try {
                    resObj.put("tag", tag);
                    resObj.put("changeCount", changeCount);
                    resObj.put("completedChangeCount", completedChangeCount);
                } catch (JSONException ex) { }

                PluginResult res = new PluginResult(PluginResult.Status.OK, resObj);
                res.setKeepCallback(true);
                callbackContext.sendPluginResult(res);
            }

            @Override
            public void onStatusChange(Replication.ReplicationStatus status) {
                JSONObject resObj = new JSONObject();
                try {
                    resObj.put("tag", "status");
                    // The status is sent as its enum position, so reordering the
                    // Replication.ReplicationStatus values would change what JavaScript receives.
                    resObj.put("status", status.ordinal());
                } catch (JSONException ex) { }

                PluginResult res = new PluginResult(PluginResult.Status.OK, resObj);
                res.setKeepCallback(true);
                callbackContext.sendPluginResult(res);
            }

            @Override
            public void onError(Exception e) {
                handleReplicationError(e, callbackContext);
            }
        });
        // Stored before start so clearDatabase can stop them even while they run.
        push = ppr.push;
        pull = ppr.pull;
        ppr.start();

        Log.d("Database", "One-shot replication running");
    }

    // Start a continuous push/pull replication. Notify on progress
    public void startContinuousReplication(String serverUrl, String sessionId, final CallbackContext callbackContext) throws MalformedURLException, CouchbasePluginException {
        
        PushPullReplication ppr = new PushPullReplication(db, serverUrl, sessionId, true, new PushPullReplicationListener() {
            @Override
            public void onChange(String tag, int changeCount, int completedChangeCount) {
                JSONObject resObj = new JSONObject();
                try {
                    resObj.put("tag", tag);
                    resObj.put("changeCount", changeCount);
                    resObj.put("completedChangeCount", completedChangeCount);
                } catch (JSONException ex) { }

                PluginResult res = new PluginResult(PluginResult.Status.OK, resObj);
                res.setKeepCallback(true);
                callbackContext.sendPluginResult(res);
            }

            @Override
            public void onStatusChange(Replication.ReplicationStatus status) {
                JSONObject resObj = new JSONObject();
                try {
                    resObj.put("tag", "status");
                    resObj.put("status", status.ordinal());
                } catch (JSONException ex) { }

                PluginResult res = new PluginResult(PluginResult.Status.OK, resObj);
                res.setKeepCallback(true);
                callbackContext.sendPluginResult(res);
            }

            @Override
            public void onError(Exception e) {
                handleReplicationError(e, callbackContext);
            }
        });
        push = ppr.push;
        pull = ppr.pull;
        ppr.start();

        Log.d("Database", "Continuous replication running");

        // A new listener is attached on each call and reports every local database change, as a
        // "dbchange" result listing docId, rev and isDeletion, through this call's callback.
        db.addChangeListener(new Database.ChangeListener() {
            @Override
            public void changed(Database.ChangeEvent event) {
                List<DocumentChange> changes = event.getChanges();
                JSONObject resObj = new JSONObject();
                try {
                    resObj.put("tag", "dbchange");
                    resObj.put("changeCount", changes.size());
                } catch (JSONException ex) { }

                // A JSON failure here drops only the changes list; the count set above is still
                // sent.
                try {
                    JSONArray changeArr = new JSONArray();
                    for (DocumentChange dc : changes) {
                        JSONObject change = new JSONObject();
                        change.put("docId", dc.getDocumentId());
                        change.put("rev", dc.getRevisionId());
                        change.put("isDeletion", dc.isDeletion());
                        changeArr.put(change);
                    }
                    resObj.put("changes", changeArr);
                } catch (JSONException ex) { }

                PluginResult res = new PluginResult(PluginResult.Status.OK, resObj);
                res.setKeepCallback(true);
                callbackContext.sendPluginResult(res);

            }
        });
    }

    // Delete the database and recreate it
    public void clearDatabase() throws CouchbaseLiteException {
        // The null checks cover the case where no replication was ever started.
        if (pull != null) pull.stop();
        if (push != null) push.stop();

        db.delete();
        // Reopens under the same name, giving an empty database that Installer then sets up again.
        db = manager.getDatabase("jallator_main");
        Installer installer = new Installer();
        installer.setupDatabase(db);
    }

    // Get a single document by id
    public JSONObject getDocumentById(String id) throws CouchbaseLiteException, CouchbasePluginException, JSONException {
        Document doc = db.getExistingDocument(id);
        // Deleted documents are treated as absent.
        if (doc == null || doc.isDeleted()) { throw new CouchbasePluginException(CouchbasePluginException.DOCUMENT_NOT_FOUND, "Document not found"); }
        // Conflict resolution may save new revisions, so even reading a document can write to the
        // database.
        doc = resolveConflicts(doc);
        JSONObject docObj = new JSONObject(doc.getProperties());
        // Copy "_id" into "id", and remove "_id"
        docObj.put("id", docObj.getString("_id"));
        docObj.remove("_id");
        return docObj;
    }

    // Get all documents
    public JSONArray getAllDocuments() throws CouchbaseLiteException, JSONException {
        JSONArray res = new JSONArray();
        Query query = db.createAllDocumentsQuery();
        // Rows are taken as the query returns them, with no isDeleted check as in getDocumentById.
        for (Iterator<QueryRow> it = query.run(); it.hasNext();) {
            QueryRow row = it.next();
            Document doc = row.getDocument();
            doc = resolveConflicts(doc);
            JSONObject docObj = new JSONObject(doc.getProperties());
            // Copy "_id" into "id", and remove "_id"
            docObj.put("id", docObj.getString("_id"));
            docObj.remove("_id");
            res.put(docObj);
        }
        return res;
    }

    // Run a view query
    public JSONArray queryView(String viewName, JSONObject options) throws CouchbaseLiteException, CouchbasePluginException, JSONException {
        QueryEnumerator qe;
        View view = db.getExistingView(viewName);
        if (view == null) {
            throw new CouchbasePluginException(CouchbasePluginException.VIEW_NOT_FOUND, "View " + viewName + " not found");
        }

        // Extract query parameters
        int limit = -1;
        // Each option is read separately; a missing or mistyped key throws JSONException, which is
        // swallowed so the default stays.
        try {
            limit = options.getInt("limit");
        } catch (JSONException ex) { }
        boolean descending = false;
        try {
            descending = options.getBoolean("descending");
        } catch (JSONException ex) { }
        // keys holds at most one entry. Example: {"keys":["a"]} gives ["a"]; {"keys":["a",2]}
        // gives [["a",2]], one compound key; an empty array makes get(0) throw, so no key filter
        // is applied.
        List<Object> keys = new ArrayList<Object>();
        try {
            JSONArray jkeys = options.getJSONArray("keys");
            if (jkeys.length() > 1) {
                // More than one key means this is a complex (array) key
                List<Object> compoundKey = new ArrayList<Object>();
                for (int i = 0; i < jkeys.length(); i++) {
                    compoundKey.add(jkeys.get(i));
                }
                keys.add(compoundKey);
            } else {
                keys.add(jkeys.get(0));
            }
        } catch (JSONException ex) { }

        Query query = view.createQuery();
        // Passed as read, -1 when the option is absent.
        query.setLimit(limit);
        query.setDescending(descending);
        if (keys.size() > 0) {
            query.setKeys(keys);
        }

        qe = query.run();

        JSONArray res = new JSONArray();
        // Each row's document goes through resolveConflicts, so a view result returns whole
        // documents, not the emitted values.
        for (Iterator<QueryRow> it = qe; it.hasNext();) {
            QueryRow row = it.next();
            Document doc = row.getDocument();
            doc = resolveConflicts(doc);
            JSONObject docObj = new JSONObject(doc.getProperties());
            // Copy "_id" into "id", and remove "_id"
            docObj.put("id", docObj.getString("_id"));
            docObj.remove("_id");
            res.put(docObj);
        }
        return res;
    }

    // Create a new document from a JSON Object
    public JSONObject createDocument(JSONObject props) throws CouchbaseLiteException, JSONException {
        // A JSON error here throws before db.createDocument is called.
        final Map<String, Object> propMap = jsonToMap(props);
        Document doc = db.createDocument();

        // Tag the document with the current user id
        propMap.put("userId", mUserId);

        // putProperties saves the first revision; the returned properties then include the
        // generated "_id" used below.
        doc.putProperties(propMap);

        JSONObject docObj = new JSONObject(doc.getProperties());
        // Copy "_id" into "id", and remove "_id"
        docObj.put("id", docObj.getString("_id"));
        docObj.remove("_id");
        return docObj;
    }

    // Update a document with JSON Object
    public JSONObject updateDocument(JSONObject props) throws CouchbaseLiteException, CouchbasePluginException, JSONException {
        final JSONObject finalProps = props;
        // props must carry "id"; getString throws JSONException when it is missing.
        Document doc = db.getExistingDocument(props.getString("id"));
        if (doc == null) {
            throw new CouchbasePluginException(CouchbasePluginException.DOCUMENT_NOT_FOUND, "Document not found");
        }

        // The updater starts from the current properties and overwrites only the keys in props, so
        // absent keys are kept; the "id" key itself is merged in and stored as a property.
        // Returning false on a JSON error leaves no new revision.
        doc.update(new Document.DocumentUpdater() {
            @Override
            public boolean update(UnsavedRevision newRevision) {
                Map<String, Object> properties = newRevision.getProperties();
                try {
                    properties.putAll(jsonToMap(finalProps));
                } catch (JSONException ex) {
                    return false;
                }
                newRevision.setUserProperties(properties);
                return true;
            }
        });

        JSONObject docObj = new JSONObject(doc.getProperties());
        // Copy "_id" into "id", and remove "_id"
        docObj.put("id", docObj.getString("_id"));
        docObj.remove("_id");
        return docObj;
    }

    // Delete a document by id
    public void deleteDocument(String id) throws CouchbaseLiteException, CouchbasePluginException {
        Document doc = db.getExistingDocument(id);
        if (doc == null) {
            throw new CouchbasePluginException(CouchbasePluginException.DOCUMENT_NOT_FOUND, "Document not found");
        }

        // The new revision is a deletion that keeps the current user properties as its body.
        doc.update(new Document.DocumentUpdater() {
            @Override
            public boolean update(UnsavedRevision newRevision) {
                newRevision.setIsDeletion(true);
                Map<String, Object> properties = newRevision.getUserProperties();
                newRevision.setUserProperties(properties);
                return true;
            }
        });
    }

    // Convert a JSON Object into a Map<string,object> for use in Couchbase Lite
    private Map<String, Object> jsonToMap(JSONObject input) throws JSONException {
        // Returns null for null or JSONObject.NULL input. Nested objects become maps, nested
        // arrays become Object[] via jsonArrayToList, and JSON null values become Java null.
        // Example: {"a":[1,{"b":null}]} becomes {a: [1, {b: null}]} with the inner list an
        // Object[].
        Map<String, Object> map = null;
        if(input != null && input != JSONObject.NULL){
            map = new HashMap<String, Object>();
            for(Iterator<String> keys = input.keys();keys.hasNext();) {
                String key = keys.next();
                Object o = input.get(key);
                if(o instanceof JSONArray) {
                    o = jsonArrayToList((JSONArray)o);
                }

                if(o instanceof JSONObject) {
                    o = jsonToMap((JSONObject)o);
                }

                // Checked after conversion; only a JSON null value matches here, and it is stored
                // as a Java null.
                if(o.equals(JSONObject.NULL)) { o = null; }

                map.put( key, o);
            }
        }
        return map;
    }

    // Convert a JSON array into a Object[] for use in Couchbase Lite
    private Object[] jsonArrayToList(JSONArray input) throws JSONException {
        // Same conversion as jsonToMap, element by element and in order; the result is an array,
        // not a List.
        List<Object> res = new ArrayList<Object>();
        for (int i = 0; i < input.length(); i++) {
            Object o = input.get(i);
            if(o instanceof JSONArray) {
                o = jsonArrayToList((JSONArray)o);
            }

            if(o instanceof JSONObject) {
                o = jsonToMap((JSONObject)o);
            }

            if(o.equals(JSONObject.NULL)) { o = null; }

            res.add(o);
        }
        return res.toArray();
    }

    /**
     * Single-argument form used by the read paths; doubleCheck false affects only logging.
     */
    private Document resolveConflicts(Document doc) throws CouchbaseLiteException {
        return resolveConflicts(doc, false);
    }

    /**
     * Resolves by writing: getConflictingRevisions lists the live leaf revisions, and more than
     * one means a conflict. Each leaf gets a child revision, the randomly chosen winner a copy of
     * its own properties and every other a deletion, saved with conflicts allowed since the leaves
     * are siblings. Example: three leaves and nextInt(3) = 1 keep leaf 1 and end leaves 0 and 2.
     * The call then repeats with doubleCheck true until at most one leaf remains; the document is
     * returned either way.
     */
    private Document resolveConflicts(Document doc, boolean doubleCheck) throws CouchbaseLiteException {
        // Resolve conflicts by choosing a random winner:
        List<SavedRevision> conflicts = doc.getConflictingRevisions();
        if (conflicts.size() > 1) {

            if (doubleCheck) {
                Log.d("CouchbaseConflict", "doubleCheck CONFLICT");
            }
            Log.d("CouchbaseConflict", "Document " + doc.getId() + " has " + conflicts.size() + "conflicts");

            // nextInt(size) gives an index from 0 to size-1, so every conflicting revision can
            // win.
            SavedRevision winner = conflicts.get(mRng.nextInt(conflicts.size()));

            Log.d("CouchbaseConflict", "Winner is " + winner.getId());

            for (SavedRevision rev : conflicts) {
                UnsavedRevision newRev = rev.createRevision();
                if (rev.getId().equals(winner.getId())) {
                    // Winner. Copy properties back into the doc
                    Log.d("CouchbaseConflict", "Keeping " + rev.getId());
                    newRev.setProperties(winner.getProperties());
                } else {
                    // Loser - delete
                    Log.d("CouchbaseConflict", "Deleting " + rev.getId());
                    newRev.setIsDeletion(true);
                }
                newRev.save(true);
            }

            // Recursively check that the resolution did not generate yet another conflict:
            doc = resolveConflicts(doc, true);

        } else {
            Log.d("CouchbaseConflict", "No conflcits " + doc.getId());
        }
        return doc;
    }
}
