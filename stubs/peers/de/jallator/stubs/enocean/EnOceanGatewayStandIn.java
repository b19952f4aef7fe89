/*
 * Stand-in for an EnOcean IP gateway, a device that can't be had here (a plain replacement): its REST API on
 * <address>:8080 with basic auth (system info, devices, a device, device state get and put) and the stream of
 * telegrams (/devices/stream, one JSON line each), with a switch actor, a rocker switch, a window handle and a window
 * contact. Run: main <address> <user> <password>, then type "<deviceId> <key> <value>" lines to send telegrams.
 */
package de.jallator.stubs.enocean;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import de.jallator.stubs.HttpStandIn;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class EnOceanGatewayStandIn {

    public static final String SWITCH = "0195A6E1";
    public static final String ROCKER = "FEF0A1B2";
    public static final String HANDLE = "0181C3D4";
    public static final String CONTACT = "0182E5F6";

    private final HttpServer server;
    private final String authorization;
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> states = new LinkedHashMap<>();
    private final CopyOnWriteArrayList<OutputStream> streams = new CopyOnWriteArrayList<>();

    public EnOceanGatewayStandIn(String address, String user, String password) throws IOException, JSONException {
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        device(SWITCH, "Switch", "D2-01-12", "switch", "off");
        device(ROCKER, "Rocker", "F6-02-01", "buttonA0", "released");
        device(HANDLE, "Handle", "F6-10-00", "handle", "closed");
        device(CONTACT, "Contact", "D5-00-01", "contact", "closed");
        server = HttpServer.create(new InetSocketAddress(address, 8080), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        EnOceanGatewayStandIn gateway = new EnOceanGatewayStandIn(args[0], args[1], args[2]);
        System.out.println("EnOcean gateway stand-in on http://" + args[0] + ":8080");
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 3) {
                gateway.telegram(parts[0], parts[1], parts[2]);
            }
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void device(String id, String name, String eep, String key, String value) throws JSONException {
        devices.put(id, new JSONObject().put("deviceId", id).put("friendlyId", name).put("manufacturer", "Stand-in")
                .put("eeps", new JSONArray().put(new JSONObject().put("eep", eep))));
        Map<String, String> state = new LinkedHashMap<>();
        state.put(key, value);
        states.put(id, state);
    }

    public synchronized String getState(String deviceId, String key) {
        return states.get(deviceId).get(key);
    }

    /** The device reports a new value, as its sensor would; it goes out on the stream. */
    public void telegram(String deviceId, String key, String value) throws JSONException {
        synchronized (this) {
            states.get(deviceId).put(key, value);
        }
        JSONObject telegram = new JSONObject().put("deviceId", deviceId).put("functions", functions(deviceId));
        byte[] line = (new JSONObject().put("telegram", telegram) + "\n").getBytes(StandardCharsets.UTF_8);
        for (OutputStream stream : streams) {
            try {
                stream.write(line);
                stream.flush();
            } catch (IOException e) {
                streams.remove(stream);
            }
        }
    }

    private synchronized JSONArray functions(String deviceId) throws JSONException {
        JSONArray functions = new JSONArray();
        for (Map.Entry<String, String> function : states.get(deviceId).entrySet()) {
            functions.put(new JSONObject().put("key", function.getKey()).put("value", function.getValue()));
        }
        return functions;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                HttpStandIn.reply(exchange, 401, new JSONObject().put("header", new JSONObject().put("status", 401)).toString());
            } else if (path.equals("/system/info")) {
                HttpStandIn.reply(exchange, 200, new JSONObject().put("header", new JSONObject().put("status", 200))
                        .put("systemInfo", new JSONObject().put("productId", "stand-in").put("version", "1.0")).toString());
            } else if (path.equals("/devices/stream")) {
                exchange.sendResponseHeaders(200, 0);
                streams.add(exchange.getResponseBody());
            } else if (path.equals("/devices")) {
                JSONArray list = new JSONArray();
                for (JSONObject device : devices.values()) {
                    list.put(new JSONObject().put("deviceId", device.get("deviceId")).put("friendlyId", device.get("friendlyId")));
                }
                HttpStandIn.reply(exchange, 200, new JSONObject().put("header", new JSONObject().put("status", 200)).put("devices", list).toString());
            } else if (path.matches("/devices/[^/]+/state") && devices.containsKey(path.split("/")[2])) {
                String deviceId = path.split("/")[2];
                if ("PUT".equals(exchange.getRequestMethod())) {
                    JSONArray changes = new JSONObject(HttpStandIn.read(exchange.getRequestBody())).getJSONObject("state").getJSONArray("functions");
                    for (int i = 0; i < changes.length(); i++) {
                        telegram(deviceId, changes.getJSONObject(i).getString("key"), changes.getJSONObject(i).getString("value"));
                    }
                }
                HttpStandIn.reply(exchange, 200, new JSONObject().put("state", new JSONObject().put("functions", functions(deviceId))).toString());
            } else if (path.matches("/devices/[^/]+") && devices.containsKey(path.split("/")[2])) {
                HttpStandIn.reply(exchange, 200, new JSONObject().put("device", devices.get(path.split("/")[2])).toString());
            } else {
                HttpStandIn.reply(exchange, 404, new JSONObject().put("header", new JSONObject().put("status", 404)).toString());
            }
        } catch (JSONException e) {
            HttpStandIn.reply(exchange, 400, new JSONObject().toString());
        }
    }
}
