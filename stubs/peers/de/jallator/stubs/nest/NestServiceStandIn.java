/*
 * Stand-in for the Nest service, which can't be had here (a plain replacement): HTTPS on 127.0.0.4:443 with the
 * certificate in stubs/peers/stand-ins.keystore, reached as developer-api.nest.com through stubs/peers/hosts. With the
 * bearer token it serves the account's smoke alarms (GET /, GET /devices/smoke_co_alarms/<id>) and, to
 * "Accept: text/event-stream", the event stream: a put of all data, then a put on each change; a revoked token ends
 * the stream with auth_revoked. Run: main <token>.
 */
package de.jallator.stubs.nest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import de.jallator.stubs.HttpStandIn;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public class NestServiceStandIn {

    public static final String ALARM_ID = "kpv2-smoke-1";

    private final HttpsServer server;
    private String token;
    private final JSONObject alarm;
    private final CopyOnWriteArrayList<OutputStream> streams = new CopyOnWriteArrayList<>();

    public NestServiceStandIn(String token) throws Exception {
        this.token = token;
        alarm = new JSONObject().put("device_id", ALARM_ID).put("locale", "de-DE").put("software_version", "3.1")
                .put("structure_id", "home-1").put("name", "Hallway").put("name_long", "Hallway Nest Protect")
                .put("last_connection", "2026-12-01T10:00:00.000Z").put("is_online", true).put("battery_health", "ok")
                .put("co_alarm_state", "ok").put("smoke_alarm_state", "ok").put("is_manual_test_active", false)
                .put("last_manual_test_time", "2026-11-01T10:00:00.000Z").put("ui_color_state", "green")
                .put("where_id", "where-1").put("where_name", "Hallway");
        SSLContext tls = HttpStandIn.tls();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.4", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new NestServiceStandIn(args[0]);
        System.out.println("Nest service stand-in on https://127.0.0.4:443");
    }

    public void stop() {
        server.stop(0);
    }

    /** The alarm changes, as when it detects smoke; a put goes out on the streams. */
    public void setSmokeAlarmState(String state) throws JSONException {
        synchronized (this) {
            alarm.put("smoke_alarm_state", state);
        }
        send("put", new JSONObject().put("path", "/").put("data", all()).toString());
    }

    /** The user takes the app's access back. */
    public void revokeToken() {
        token = null;
        send("auth_revoked", "null");
    }

    private synchronized JSONObject all() throws JSONException {
        // The root here holds only devices; the real Nest API root also carries structures and
        // metadata.
        return new JSONObject().put("devices", new JSONObject().put("smoke_co_alarms",
                new JSONObject().put(ALARM_ID, new JSONObject(alarm.toString()))));
    }

    /**
     * Events go out only on a change or revocation; no keep-alive events are sent between them,
     * unlike the real Nest stream.
     */
    private void send(String event, String data) {
        byte[] message = ("event: " + event + "\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8);
        for (OutputStream stream : streams) {
            try {
                stream.write(message);
                stream.flush();
            } catch (IOException e) {
                streams.remove(stream);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            // Requests are answered directly; the real Nest API may first answer with a 307
            // redirect to another host.
            if (token == null || !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                HttpStandIn.reply(exchange, 401, "{\"error\":\"unauthorized\"}");
            } else if ("text/event-stream".equals(exchange.getRequestHeaders().getFirst("Accept"))) {
                exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
                exchange.sendResponseHeaders(200, 0);
                streams.add(exchange.getResponseBody());
                send("put", new JSONObject().put("path", "/").put("data", all()).toString());
            } else if (path.equals("/")) {
                HttpStandIn.reply(exchange, 200, all().toString());
            } else if (path.equals("/devices/smoke_co_alarms/" + ALARM_ID)) {
                HttpStandIn.reply(exchange, 200, all().getJSONObject("devices").getJSONObject("smoke_co_alarms").getJSONObject(ALARM_ID).toString());
            } else {
                HttpStandIn.reply(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (JSONException e) {
            HttpStandIn.reply(exchange, 500, "{}");
        }
    }
}
