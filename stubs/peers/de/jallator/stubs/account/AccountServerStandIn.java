/*
 * Stand-in for the app's account server, which can't be had here (a plain replacement): HTTPS on 127.0.0.1:8080
 * (APIv3: emailcheck, registration, password reset, sessions by password, migration, Facebook and Google token) and
 * 127.0.0.1:8081 (api/v1: migration data and status), with the certificate in stubs/peers/stand-ins.keystore for
 * api.homeservice.example. Accounts are kept in memory; passwords arrive hashed (Security.getPasswordHash) and are
 * compared as such. Errors are {"error":{"code","message"}}: 1005 wrong credentials, 1006 unknown account,
 * 1007 account exists, 1008 migration needed, 1010 invalid token or session.
 * Run: main [email:password ...] to start with those accounts.
 */
package de.jallator.stubs.account;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import de.jallator.plugin.nativeview.common.Security;

import de.jallator.stubs.HttpStandIn;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public class AccountServerStandIn {

    /** One account, as the server keeps it. */
    public static class Account {
        final String id = UUID.randomUUID().toString();
        final String email;
        final String accountType;
        String passwordHash;
        boolean requiresMigration;
        String migrationSession;
        boolean migrationStarted;

        Account(String email, String accountType, String passwordHash) {
            this.email = email;
            this.accountType = accountType;
            this.passwordHash = passwordHash;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final HttpsServer api;
    private final HttpsServer migration;

    public AccountServerStandIn() throws Exception {
        SSLContext tls = HttpStandIn.tls();
        api = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        migration = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8081), 0);
        for (HttpsServer server : new HttpsServer[] {api, migration}) {
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", this::handle);
            server.start();
        }
    }

    public static void main(String[] args) throws Exception {
        AccountServerStandIn server = new AccountServerStandIn();
        HttpStandIn.accounts(args).forEach((email, password) -> server.addAccount(email, password, false));
        System.out.println("Account server stand-in on 127.0.0.1:8080 and :8081");
    }

    public void stop() {
        api.stop(0);
        migration.stop(0);
    }

    /** Adds an account of type jallator with the password given in plain text. */
    public void addAccount(String email, String password, boolean requiresMigration) {
        Account account = new Account(email, "jallator", Security.getPasswordHash(password));
        account.requiresMigration = requiresMigration;
        accounts.put(email, account);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            JSONObject body = "POST".equals(exchange.getRequestMethod()) ? new JSONObject(HttpStandIn.read(exchange.getRequestBody())) : null;
            if (path.equals("/APIv3/app/emailcheck")) {
                Account account = accounts.get(body.getString("email"));
                HttpStandIn.reply(exchange, 200, new JSONObject().put("exists", account != null)
                        .put("requiresMigration", account != null && account.requiresMigration).toString());
            } else if (path.equals("/APIv3/app/registration")) {
                if (accounts.containsKey(body.getString("email"))) {
                    error(exchange, 409, 1007, "Account already exists");
                } else {
                    Account account = new Account(body.getString("email"), "jallator", body.getString("password"));
                    accounts.put(account.email, account);
                    HttpStandIn.reply(exchange, 201, session(account).toString());
                }
            } else if (path.startsWith("/APIv3/app/passwordreset")) {
                if (accounts.containsKey(body.getString("email"))) {
                    HttpStandIn.reply(exchange, 200, new JSONObject().toString());
                } else {
                    error(exchange, 404, 1006, "Account not found");
                }
            } else if (path.equals("/APIv3/session/password") || path.equals("/APIv3/session/migration")) {
                Account account = accounts.get(body.getString("email"));
                boolean forMigration = path.endsWith("migration");
                if (account == null || !account.passwordHash.equals(body.getString("password"))) {
                    error(exchange, 401, 1005, "Wrong email or password");
                } else if (account.requiresMigration != forMigration) {
                    error(exchange, 403, 1008, forMigration ? "Account needs no migration" : "Account needs migration");
                } else if (forMigration) {
                    account.migrationSession = UUID.randomUUID().toString();
                    HttpStandIn.reply(exchange, 200, new JSONObject().put("sessionId", account.migrationSession).toString());
                } else {
                    HttpStandIn.reply(exchange, 200, session(account).toString());
                }
            } else if (path.equals("/APIv3/session/facebook") || path.equals("/APIv3/session/google")) {
                String token = body.optString("token", "");
                if (token.isEmpty()) {
                    error(exchange, 401, 1010, "Invalid token");
                } else {
                    String type = path.substring(path.lastIndexOf('/') + 1);
                    String email = type + "-" + token.hashCode() + "@" + type + ".example";
                    Account account = accounts.computeIfAbsent(email, key -> new Account(key, type, null));
                    HttpStandIn.reply(exchange, 200, session(account).toString());
                }
            } else if (path.equals("/api/v1/user/migration/data") || path.equals("/api/v1/user/migration/status")) {
                String sessionId = body != null ? body.getString("sessionId") : exchange.getRequestURI().getQuery().replace("sessionId=", "");
                Account account = null;
                for (Account each : accounts.values()) {
                    if (sessionId.equals(each.migrationSession)) {
                        account = each;
                    }
                }
                if (account == null) {
                    error(exchange, 401, 1010, "Invalid session");
                } else if (path.endsWith("data")) {
                    account.migrationStarted = true;
                    HttpStandIn.reply(exchange, 202, new JSONObject().put("status", "running").toString());
                } else if (!account.migrationStarted) {
                    error(exchange, 409, 1008, "Migration not started");
                } else {
                    account.requiresMigration = false;
                    HttpStandIn.reply(exchange, 200, new JSONObject().put("status", "done").toString());
                }
            } else {
                error(exchange, 404, 404, "Not found: " + path);
            }
        } catch (JSONException | RuntimeException e) {
            error(exchange, 400, 400, "Bad request: " + e.getMessage());
        }
    }

    private static JSONObject session(Account account) throws JSONException {
        return new JSONObject().put("id", account.id).put("email", account.email).put("accountType", account.accountType)
                .put("sessionId", UUID.randomUUID().toString()).put("syncSessionId", UUID.randomUUID().toString());
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
        try {
            HttpStandIn.reply(exchange, status, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
