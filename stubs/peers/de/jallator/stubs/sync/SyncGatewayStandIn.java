/*
 * Stand-in for a Couchbase Sync Gateway, a server that can't be had here (a plain replacement): an HTTP server on
 * 127.0.0.1 holding one database's documents in memory. A request without the session cookie
 * "SyncGatewaySession=<session>" gets 401, as the app's unauthenticated probe expects. POST .../_bulk_docs keeps the
 * revisions it receives, unless one of a higher generation is held; GET .../_changes?since=N&include_docs=true lists
 * the documents changed after sequence N.
 * Run: main <port> <session>.
 */
package de.jallator.stubs.sync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import de.jallator.stubs.HttpStandIn;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class SyncGatewayStandIn {

    private final HttpServer server;
    private final String session;
    private final Map<String, JSONObject> documents = new LinkedHashMap<>();
    private final Map<String, Long> sequences = new LinkedHashMap<>();
    private long lastSequence;

    public SyncGatewayStandIn(int port, String session) throws IOException {
        this.session = session;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new SyncGatewayStandIn(Integer.parseInt(args[0]), args[1]);
        System.out.println("Sync Gateway stand-in on http://127.0.0.1:" + args[0] + "/<db>");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Saves a document on the server side, as another device's push would. */
    public synchronized void put(String id, JSONObject properties) throws JSONException {
        JSONObject document = new JSONObject(properties.toString());
        document.put("_id", id);
        document.put("_rev", "1-" + UUID.randomUUID().toString().replace("-", ""));
        keep(document);
    }

    /** The document as the server holds it, or null. */
    public synchronized JSONObject get(String id) {
        return documents.get(id);
    }

    private void keep(JSONObject document) throws JSONException {
        String id = document.getString("_id");
        JSONObject held = documents.get(id);
        String rev = document.getString("_rev");
        // Only one revision per document is held, replaced when the incoming generation is equal
        // or higher and the revision differs; real Sync Gateway keeps a revision tree with
        // conflicting branches and picks a winner, so no conflict ever appears here.
        if (held == null || !held.getString("_rev").equals(rev)
                && Integer.parseInt(rev.split("-")[0]) >= Integer.parseInt(held.getString("_rev").split("-")[0])) {
            documents.put(id, document);
            sequences.put(id, ++lastSequence);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            String path = exchange.getRequestURI().getPath();
            if (cookie == null || !cookie.contains("SyncGatewaySession=" + session)) {
                HttpStandIn.reply(exchange, 401, new JSONObject().put("error", "Unauthorized").put("reason", "Login required").toString());
            } else if (path.endsWith("/_bulk_docs") && "POST".equals(exchange.getRequestMethod())) {
                JSONArray docs = new JSONObject(HttpStandIn.read(exchange.getRequestBody())).getJSONArray("docs");
                JSONArray saved = new JSONArray();
                synchronized (this) {
                    for (int i = 0; i < docs.length(); i++) {
                        keep(docs.getJSONObject(i));
                        // Each revision is echoed as sent, and new_edits is never read; real Sync
                        // Gateway, under its default new_edits true, assigns new revision IDs.
                        saved.put(new JSONObject().put("id", docs.getJSONObject(i).getString("_id"))
                                .put("rev", docs.getJSONObject(i).getString("_rev")));
                    }
                }
                HttpStandIn.reply(exchange, 201, saved.toString());
            } else if (path.endsWith("/_changes")) {
                HttpStandIn.reply(exchange, 200, changes(exchange.getRequestURI().getQuery()));
            } else {
                // Every path not handled above gets 200 with a db_name built from the path,
                // document paths included; real Sync Gateway answers GET /db/docid with the
                // document, or 404 when there is none.
                HttpStandIn.reply(exchange, 200, new JSONObject().put("db_name", path.replace("/", "")).toString());
            }
        } catch (JSONException e) {
            HttpStandIn.reply(exchange, 400, "{\"error\":\"Bad Request\"}");
        }
    }

    private synchronized String changes(String query) throws JSONException {
        long since = 0;
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            if (parameter.startsWith("since=")) {
                since = Long.parseLong(parameter.substring(6));
            }
        }
        JSONArray results = new JSONArray();
        for (Map.Entry<String, Long> entry : sequences.entrySet()) {
            if (entry.getValue() > since) {
                JSONObject document = documents.get(entry.getKey());
                // The doc body is added whether or not include_docs=true was asked; real Sync
                // Gateway adds it only when asked.
                results.put(new JSONObject().put("seq", entry.getValue()).put("id", entry.getKey())
                        .put("changes", new JSONArray().put(new JSONObject().put("rev", document.getString("_rev"))))
                        .put("doc", document));
            }
        }
        return new JSONObject().put("results", results).put("last_seq", lastSequence).toString();
    }
}
