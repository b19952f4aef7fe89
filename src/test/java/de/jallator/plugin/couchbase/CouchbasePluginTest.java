/*
 * Checks CouchbasePlugin's document store, views and replication through AppHost, calling them as
 * the app's JavaScript would. Every test first initializes the database for user1, so created
 * documents carry that userId. Failures come back as ERROR results whose JSON holds an _errorCode,
 * which errorCode() reads. Replication runs against a local Sync Gateway server, and its progress
 * arrives on kept callbacks. awaitEvent polls those callbacks by the callback id that host.call
 * returns.
 */
package de.jallator.plugin.couchbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.jallator.appv2.AppHost;
import de.jallator.stubs.sync.SyncGatewayStandIn;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class CouchbasePluginTest {

    private AppHost host;

    @Before
    public void initialize() throws Exception {
        host = new AppHost();
        // Initialization must succeed before any other action, and every test relies on it.
        assertEquals(PluginResult.Status.OK, call("initialize", "[\"user1\"]").status());
    }

    private AppHost.Result call(String action, String args) throws Exception {
        AppHost.Result result = host.callAndWait("CouchbasePlugin", action, args);
        assertNotNull(action, result);
        return result;
    }

    private JSONObject create(String json) throws Exception {
        // The JSON document is passed as the only argument; the reply is the stored document with
        // its id and _rev.
        return new JSONObject(call("createDocument", "[" + json + "]").message());
    }

    private JSONArray query(String view, String options) throws Exception {
        // options is a JSON object of view query parameters such as keys, limit and descending.
        return new JSONArray(call("queryView", "[\"" + view + "\"," + options + "]").message());
    }

    private int errorCode(AppHost.Result result) throws Exception {
        assertEquals(PluginResult.Status.ERROR, result.status());
        // Fails unless the status is ERROR, then returns the numeric code from the error body.
        return new JSONObject(result.message()).getInt("_errorCode");
    }

    @Test
    public void createsReadsUpdatesAndDeletesDocuments() throws Exception {
        JSONObject created = create("{\"type\":\"DoSRegistryModel\",\"dosId\":\"d1\",\"name\":\"Lamp\"}");
        String id = created.getString("id");
        assertEquals("user1", created.getString("userId"));
        // A new document's revision starts at generation 1, and the update below raises it to 2.
        assertTrue(created.getString("_rev").startsWith("1-"));

        JSONObject read = new JSONObject(call("getDocumentById", "[\"" + id + "\"]").message());
        assertEquals("Lamp", read.getString("name"));
        assertEquals(1, new JSONArray(call("getAllDocuments", "[]").message()).length());

        // The update sends only id and name, yet dosId survives, so the fields are merged into the
        // stored document.
        JSONObject updated = new JSONObject(call("updateDocument", "[{\"id\":\"" + id + "\",\"name\":\"Light\"}]").message());
        assertEquals("Light", updated.getString("name"));
        assertEquals("d1", updated.getString("dosId"));
        assertTrue(updated.getString("_rev").startsWith("2-"));

        assertEquals(PluginResult.Status.OK, call("deleteDocument", "[\"" + id + "\"]").status());
        // After deletion the document reads as code 10, the same as a never-created id, and it
        // drops out of getAllDocuments.
        assertEquals(10, errorCode(call("getDocumentById", "[\"" + id + "\"]")));
        assertEquals(0, new JSONArray(call("getAllDocuments", "[]").message()).length());
    }

    @Test
    public void unknownDocumentsAreNotFound() throws Exception {
        assertEquals(10, errorCode(call("getDocumentById", "[\"missing\"]")));
        assertEquals(10, errorCode(call("updateDocument", "[{\"id\":\"missing\",\"name\":\"x\"}]")));
        assertEquals(10, errorCode(call("deleteDocument", "[\"missing\"]")));
        assertEquals(0, new JSONArray(call("getAllDocuments", "[]").message()).length());
        // createDocument without a document gives code 2, and compact with no arguments ends in
        // ERROR.
        assertEquals(2, errorCode(call("createDocument", "[]")));
        assertEquals(PluginResult.Status.ERROR, call("compact", "[]").status());
    }

    @Test
    public void queriesTheInstalledViews() throws Exception {
        // Five documents of two types feed the views queried below.
        create("{\"type\":\"DoSRegistryModel\",\"dosId\":\"d1\",\"connector\":\"Nuki\",\"serviceType\":\"lock\"}");
        create("{\"type\":\"DoSRegistryModel\",\"dosId\":\"d2\",\"connector\":\"Nuki\",\"serviceType\":\"bridge\"}");
        create("{\"type\":\"LinkitRegistryModel\",\"roomId\":\"r1\",\"name\":\"a\"}");
        create("{\"type\":\"LinkitRegistryModel\",\"roomId\":\"r2\",\"name\":\"b\"}");
        create("{\"type\":\"LinkitRegistryModel\",\"roomId\":\"r3\",\"name\":\"c\"}");

        JSONArray byDosId = query("DoSRegistryModel_dosId", "{\"keys\":[\"d2\"]}");
        assertEquals(1, byDosId.length());
        assertEquals("bridge", byDosId.getJSONObject(0).getString("serviceType"));

        // Only d1 is returned, so the two keys are matched together as connector and serviceType.
        JSONArray compound = query("DoSRegistryModel_connector_serviceType", "{\"keys\":[\"Nuki\",\"lock\"]}");
        assertEquals(1, compound.length());
        assertEquals("d1", compound.getJSONObject(0).getString("dosId"));

        // Descending order with limit 2 yields the highest roomIds first: r3, then r2.
        JSONArray lastRoom = query("LinkitRegistryModel_roomId", "{\"limit\":2,\"descending\":true}");
        assertEquals(2, lastRoom.length());
        assertEquals("r3", lastRoom.getJSONObject(0).getString("roomId"));
        assertEquals("r2", lastRoom.getJSONObject(1).getString("roomId"));
        // ModelByType covers all five documents, whatever their type.
        assertEquals(5, query("ModelByType", "{}").length());

        // An unknown view name gives code 11.
        assertEquals(11, errorCode(call("queryView", "[\"NoSuchView\",{}]")));
    }

    @Test
    public void clearingTheDatabaseKeepsItsViews() throws Exception {
        create("{\"type\":\"PreferencesModel\",\"key\":\"theme\"}");
        // clearDatabase removes the documents, but the PreferencesModel_key view still answers:
        // empty at first, then one row after a new document.
        assertEquals(PluginResult.Status.OK, call("clearDatabase", "[]").status());
        assertEquals(0, new JSONArray(call("getAllDocuments", "[]").message()).length());
        assertEquals(0, query("PreferencesModel_key", "{\"keys\":[\"theme\"]}").length());
        create("{\"type\":\"PreferencesModel\",\"key\":\"theme\"}");
        assertEquals(1, query("PreferencesModel_key", "{\"keys\":[\"theme\"]}").length());
    }

    /** Results of a replication's kept callback until one with the tag and field value comes. */
    private JSONObject awaitEvent(String callbackId, String tag, String field, Object value) throws Exception {
        // Polls for up to 15 s in 500 ms slices. Results that are not OK JSON objects, and events
        // with another tag or field value, are skipped. A null field accepts any event with the
        // tag.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            AppHost.Result result = host.next(500, callbackId);
            if (result != null && result.status() == PluginResult.Status.OK && result.message().startsWith("{")) {
                JSONObject event = new JSONObject(result.message());
                if (tag.equals(event.optString("tag")) && (field == null || value.equals(event.opt(field)))) {
                    return event;
                }
            }
        }
        throw new AssertionError("no " + tag + " event");
    }

    @Test
    public void replicatesWithTheSyncGateway() throws Exception {
        // s1 is the session the server accepts; the last test shows that "wrong" is refused with
        // 401.
        SyncGatewayStandIn gateway = new SyncGatewayStandIn(0, "s1");
        try {
            String url = "http://127.0.0.1:" + gateway.getPort() + "/jallator";
            gateway.put("remote1", new JSONObject().put("type", "ProfileModel").put("profileId", "p1"));
            // One document exists only remotely and one only locally, so the one-shot run must
            // move data both ways.
            String local = create("{\"type\":\"ProfileModel\",\"profileId\":\"p2\"}").getString("id");

            String oneShot = host.call("CouchbasePlugin", "runOneShotReplication", "[\"" + url + "\",\"s1\"]");
            // Status 0 is what the test awaits once a replication has stopped: here after the
            // one-shot run, and below after clearDatabase.
            awaitEvent(oneShot, "status", "status", 0);
            assertEquals("p2", gateway.get(local).getString("profileId"));
            assertEquals("p1", new JSONObject(call("getDocumentById", "[\"remote1\"]").message()).getString("profileId"));

            String continuous = host.call("CouchbasePlugin", "startContinuousReplication", "[\"" + url + "\",\"s1\"]");
            awaitEvent(continuous, "init", null, null);
            awaitEvent(continuous, "status", "status", 2); // idle: the first sync is done, so a pull is followed by a push
            gateway.put("remote2", new JSONObject().put("type", "ProfileModel").put("profileId", "p3"));
            // A document added on the gateway while replication is idle is pulled and reported as
            // a dbchange naming remote2.
            JSONObject change = awaitEvent(continuous, "dbchange", null, null);
            assertEquals("remote2", change.getJSONArray("changes").getJSONObject(0).getString("docId"));
            // another device deletes it; the app's push of the revision it pulled must not bring it back
            HttpURLConnection delete = (HttpURLConnection) new URL(url + "/_bulk_docs").openConnection();
            delete.setDoOutput(true);
            delete.setRequestProperty("Cookie", "SyncGatewaySession=s1");
            try (OutputStream out = delete.getOutputStream()) {
                out.write("{\"new_edits\":false,\"docs\":[{\"_id\":\"remote2\",\"_rev\":\"2-d31\",\"_deleted\":true}]}".getBytes());
            }
            assertEquals(201, delete.getResponseCode());
            change = awaitEvent(continuous, "dbchange", null, null);
            assertTrue(change.getJSONArray("changes").getJSONObject(0).getBoolean("isDeletion"));
            // The pulled deletion leaves the document not found locally.
            assertEquals(10, errorCode(call("getDocumentById", "[\"remote2\"]")));
            String pushed = create("{\"type\":\"ProfileModel\",\"profileId\":\"p4\"}").getString("id");
            long end = System.currentTimeMillis() + 10000;
            // Polls every 100 ms for up to 10 s, because the push runs in the background with no
            // callback to await.
            while (gateway.get(pushed) == null && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertNotNull(gateway.get(pushed));

            // clearing the database stops the running replication
            call("clearDatabase", "[]");
            awaitEvent(continuous, "status", "status", 0);
        } finally {
            gateway.stop();
        }
    }

    @Test
    public void replicationNeedsAServerThatAsksForLogin() throws Exception {
        AppHost.Result result = call("runOneShotReplication", "[\"http://127.0.0.1:1/jallator\",\"s1\"]");
        // With no server at that URL, the call itself fails with code 20.
        assertEquals(20, errorCode(result));
        SyncGatewayStandIn gateway = new SyncGatewayStandIn(0, "s1");
        try {
            // Under a session the gateway refuses, the run starts without waiting and a local
            // document gives it something to push. The ERROR result, awaited for up to 10 s,
            // carries HTTP code 401.
            host.call("CouchbasePlugin", "runOneShotReplication", "[\"http://127.0.0.1:" + gateway.getPort() + "/jallator\",\"wrong\"]");
            create("{\"type\":\"ProfileModel\",\"profileId\":\"p1\"}");
            long end = System.currentTimeMillis() + 10000;
            AppHost.Result error = null;
            while (error == null && System.currentTimeMillis() < end) {
                AppHost.Result next = host.next(500);
                if (next != null && next.status() == PluginResult.Status.ERROR) {
                    error = next;
                }
            }
            assertNotNull(error);
            assertEquals(401, new JSONObject(error.message()).getInt("code"));
        } finally {
            gateway.stop();
        }
    }
}
