/*
 * Stand-in for the Gardena smart system's login, which can't be had here (a plain replacement): HTTPS on
 * 127.0.0.6:443 with the certificate in stubs/peers/stand-ins.keystore, reached as smart.gardena.com through
 * stubs/peers/hosts. POST /sg-1/sessions {sessions:{email, password}} answers 201 {sessions:{token, user_id,
 * refresh_token}} for a known account, else 401. Run: main email:password ...
 */
package de.jallator.stubs.gardena;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import de.jallator.stubs.HttpStandIn;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GardenaServiceStandIn {

    private final Map<String, String> accounts;
    private final HttpsServer server;

    public GardenaServiceStandIn(String... accounts) throws Exception {
        this.accounts = HttpStandIn.accounts(accounts);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.6", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(HttpStandIn.tls()));
        server.createContext("/sg-1/sessions", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new GardenaServiceStandIn(args);
        System.out.println("Gardena login stand-in on https://127.0.0.6:443/sg-1/sessions");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject login = new JSONObject(HttpStandIn.read(exchange.getRequestBody())).getJSONObject("sessions");
            String password = accounts.get(login.optString("email"));
            if (!"POST".equals(exchange.getRequestMethod()) || password == null || !password.equals(login.optString("password"))) {
                HttpStandIn.reply(exchange, 401, "{\"errors\":[{\"title\":\"Unauthorized\"}]}");
                return;
            }
            HttpStandIn.reply(exchange, 201, new JSONObject().put("sessions", new JSONObject()
                    .put("token", UUID.randomUUID().toString()).put("user_id", UUID.nameUUIDFromBytes(login.getString("email").getBytes()).toString())
                    .put("refresh_token", UUID.randomUUID().toString())).toString());
        } catch (JSONException e) {
            HttpStandIn.reply(exchange, 400, "{\"errors\":[{\"title\":\"Bad request\"}]}");
        }
    }
}
