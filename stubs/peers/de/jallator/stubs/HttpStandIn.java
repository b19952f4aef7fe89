/*
 * What the HTTP stand-ins share: reading a request body, answering with JSON, and the TLS context with the
 * stand-ins' certificate (stubs/peers/stand-ins.keystore, for the host names that the app uses).
 */
package de.jallator.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HttpStandIn {

    private HttpStandIn() {
    }

    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            data.write(buffer, 0, n);
        }
        return data.toString("UTF-8");
    }

    /** Answers with the JSON body (none to a HEAD request). */
    public static void reply(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, "application/json", body);
    }

    /** Answers with the body of that content type (none to a HEAD request). */
    public static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(data);
            }
        }
    }

    /** The accounts given as email:password, by email. */
    public static Map<String, String> accounts(String... accounts) {
        Map<String, String> passwords = new ConcurrentHashMap<>();
        for (String account : accounts) {
            passwords.put(account.substring(0, account.indexOf(':')), account.substring(account.indexOf(':') + 1));
        }
        return passwords;
    }

    public static SSLContext tls() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/peers/stand-ins.keystore")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }
}
