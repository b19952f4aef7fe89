/*
 * Stand-in for a Nuki bridge with two locks, a device that can't be had here (a plain replacement): its HTTP API on
 * 127.0.0.1:<port> (info, list, lockState, lockAction, callback add/list/remove, each with the token), posting each
 * lock change to the registered callbacks; and, when asked, the bridge-discovery service on 127.0.0.1:443 with the
 * certificate in stubs/peers/stand-ins.keystore, reached as factory.nuki.io through stubs/peers/hosts.
 * Run: main <port> <token> [discovery].
 */
package de.jallator.stubs.nuki;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import de.jallator.stubs.HttpStandIn;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

public class NukiBridgeStandIn {

    public static final int BRIDGE_ID = 1234;

    private final String token;
    private final HttpServer bridge;
    private HttpsServer discovery;
    private final Map<Integer, JSONObject> locks = new LinkedHashMap<>();
    private final CopyOnWriteArrayList<String> callbacks = new CopyOnWriteArrayList<>();

    public NukiBridgeStandIn(int port, String token) throws IOException, JSONException {
        this.token = token;
        locks.put(11, lock(11, "Front door"));
        locks.put(12, lock(12, "Back door"));
        bridge = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        bridge.createContext("/", this::handle);
        bridge.start();
    }

    public static void main(String[] args) throws Exception {
        NukiBridgeStandIn stand = new NukiBridgeStandIn(Integer.parseInt(args[0]), args[1]);
        if (args.length > 2) {
            stand.startDiscovery();
        }
        System.out.println("Nuki bridge stand-in on http://127.0.0.1:" + args[0]);
    }

    /** Serves GET /discover/bridges on 127.0.0.1:443 over HTTPS, listing this bridge. */
    public void startDiscovery() throws Exception {
        SSLContext tls = HttpStandIn.tls();
        discovery = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        discovery.setHttpsConfigurator(new HttpsConfigurator(tls));
        discovery.createContext("/discover/bridges", exchange -> {
            try {
                JSONObject entry = new JSONObject().put("bridgeId", BRIDGE_ID).put("ip", "127.0.0.1")
                        .put("port", bridge.getAddress().getPort()).put("dateUpdated", "2026-01-01T00:00:00Z");
                HttpStandIn.reply(exchange, 200, new JSONObject().put("bridges", new JSONArray().put(entry)).put("errorCode", 0).toString());
            } catch (JSONException e) {
                HttpStandIn.reply(exchange, 500, "{}");
            }
        });
        discovery.start();
    }

    public void stop() {
        bridge.stop(0);
        if (discovery != null) {
            discovery.stop(0);
        }
    }

    public int getPort() {
        return bridge.getAddress().getPort();
    }

    /** Changes a lock's state as a person at the door would, and tells the callbacks. */
    public void turnLock(int nukiId, int state) throws JSONException {
        notifyCallbacks(setLockState(nukiId, state));
    }

    /** The change as the callbacks get it. */
    private JSONObject setLockState(int nukiId, int state) throws JSONException {
        JSONObject lastKnownState = locks.get(nukiId).getJSONObject("lastKnownState");
        lastKnownState.put("state", state).put("stateName", stateName(state));
        return new JSONObject().put("nukiId", nukiId).put("state", state).put("stateName", stateName(state))
                .put("batteryCritical", lastKnownState.getBoolean("batteryCritical"));
    }

    public int getLockState(int nukiId) throws JSONException {
        return locks.get(nukiId).getJSONObject("lastKnownState").getInt("state");
    }

    private static JSONObject lock(int nukiId, String name) throws JSONException {
        return new JSONObject().put("nukiId", nukiId).put("name", name).put("lastKnownState", new JSONObject()
                .put("state", 1).put("stateName", "locked").put("batteryCritical", false).put("timestamp", "2026-01-01T00:00:00Z"));
    }

    private static String stateName(int state) {
        switch (state) {
            case 1: return "locked";
            case 3: return "unlocked";
            case 5: return "unlatched";
            default: return "undefined";
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        // Only the plain token parameter is accepted; the real bridge also accepts a hashed token
        // given as ts, rnr and hash.
        if (!token.equals(query.get("token"))) {
            HttpStandIn.reply(exchange, 401, "{\"success\":false}");
            return;
        }
        try {
            String path = exchange.getRequestURI().getPath();
            JSONObject ok = new JSONObject().put("success", true);
            if (path.equals("/info")) {
                HttpStandIn.reply(exchange, 200, new JSONObject().put("bridgeType", 1).put("ids", new JSONObject().put("serverId", BRIDGE_ID)).toString());
            } else if (path.equals("/list")) {
                HttpStandIn.reply(exchange, 200, new JSONArray(locks.values()).toString());
            } else if (path.equals("/lockState") || path.equals("/lockAction")) {
                JSONObject lock = locks.get(Integer.parseInt(query.get("nukiId")));
                if (lock == null) {
                    HttpStandIn.reply(exchange, 404, "{\"success\":false}");
                    return;
                }
                JSONObject state = lock.getJSONObject("lastKnownState");
                if (path.equals("/lockState")) {
                    HttpStandIn.reply(exchange, 200, new JSONObject(state.toString()).put("success", true).toString());
                } else {
                    // actions: 1 unlock, 2 lock, 3 unlatch
                    int action = Integer.parseInt(query.get("action"));
                    // Any action other than 1 or 2 ends as unlatched (5), and the state is set at
                    // once; the real bridge also knows lock 'n' go actions and passes through
                    // unlocking, locking or unlatching states first.
                    JSONObject change = setLockState(lock.getInt("nukiId"), action == 2 ? 1 : action == 1 ? 3 : 5);
                    HttpStandIn.reply(exchange, 200, ok.put("batteryCritical", state.getBoolean("batteryCritical")).toString());
                    notifyCallbacks(change);
                }
            } else if (path.equals("/callback/add")) {
                // Any number of callback URLs is taken here; the real bridge holds at most three.
                callbacks.add(query.get("url"));
                HttpStandIn.reply(exchange, 200, ok.toString());
            } else if (path.equals("/callback/list")) {
                JSONArray list = new JSONArray();
                for (int i = 0; i < callbacks.size(); i++) {
                    list.put(new JSONObject().put("id", i).put("url", callbacks.get(i)));
                }
                HttpStandIn.reply(exchange, 200, new JSONObject().put("callbacks", list).toString());
            } else if (path.equals("/callback/remove")) {
                callbacks.remove(Integer.parseInt(query.get("id")));
                HttpStandIn.reply(exchange, 200, ok.toString());
            } else {
                HttpStandIn.reply(exchange, 404, "{\"success\":false}");
            }
        } catch (JSONException | RuntimeException e) {
            HttpStandIn.reply(exchange, 400, "{\"success\":false}");
        }
    }

    private void notifyCallbacks(JSONObject change) {
        for (String callback : callbacks) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(callback).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(2000);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(change.toString().getBytes(StandardCharsets.UTF_8));
                }
                connection.getResponseCode();
                connection.disconnect();
            } catch (IOException e) {
                System.err.println("Callback " + callback + " failed: " + e.getMessage());
            }
        }
    }
}
