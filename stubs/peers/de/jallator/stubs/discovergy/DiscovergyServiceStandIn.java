/*
 * Stand-in for the Discovergy service's OAuth 1.0a endpoints, which can't be had here (a plain replacement): HTTPS on
 * 127.0.0.5:443 with the certificate in stubs/peers/stand-ins.keystore, reached as api.discovergy.com through
 * stubs/peers/hosts. Under /public/v1/oauth1: consumer_token (POST client=name, answers {key, secret, owner}),
 * request_token and access_token (POST, HMAC-SHA1 signed; answered as a form), authorize (GET oauth_token, email,
 * password; answers oauth_verifier=...). A wrong signature, token, verifier or password answers 401.
 * Run: main email:password ...
 */
package de.jallator.stubs.discovergy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import de.jallator.stubs.HttpStandIn;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import oauth.signpost.OAuth;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.http.HttpRequest;
import oauth.signpost.signature.HmacSha1MessageSigner;

import org.json.JSONObject;

public class DiscovergyServiceStandIn {

    private static final String PREFIX = "/public/v1/oauth1";

    /** Secrets by consumer key, and by token (request and access tokens). */
    private final Map<String, String> consumers = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** The verifier of each authorized request token. */
    private final Map<String, String> verifiers = new ConcurrentHashMap<>();
    private final Map<String, String> accounts;
    private final HttpsServer server;

    public DiscovergyServiceStandIn(String... accounts) throws Exception {
        this.accounts = HttpStandIn.accounts(accounts);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.5", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(HttpStandIn.tls()));
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new DiscovergyServiceStandIn(args);
        System.out.println("Discovergy OAuth stand-in on https://127.0.0.5:443" + PREFIX);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        try {
            if (path.equals("/consumer_token")) {
                String client = OAuth.decodeForm(HttpStandIn.read(exchange.getRequestBody())).getFirst("client", true);
                String key = UUID.randomUUID().toString();
                consumers.put(key, UUID.randomUUID().toString());
                HttpStandIn.reply(exchange, 200, new JSONObject().put("key", key).put("secret", consumers.get(key))
                        .put("owner", client).toString());
            } else if (path.equals("/authorize")) {
                HttpParameters query = OAuth.decodeForm(exchange.getRequestURI().getRawQuery());
                String token = query.getFirst(OAuth.OAUTH_TOKEN, true);
                String password = accounts.get(String.valueOf(query.getFirst("email", true)));
                if (!tokens.containsKey(String.valueOf(token)) || password == null || !password.equals(query.getFirst("password", true))) {
                    form(exchange, 401, "error=unauthorized");
                    return;
                }
                verifiers.put(token, UUID.randomUUID().toString());
                form(exchange, 200, OAuth.OAUTH_VERIFIER + "=" + verifiers.get(token));
            } else if (path.equals("/request_token") || path.equals("/access_token")) {
                HttpParameters oauth = signed(exchange);
                String token = oauth == null ? null : oauth.getFirst(OAuth.OAUTH_TOKEN, true);
                if (oauth == null || path.equals("/access_token") && (token == null
                        || !String.valueOf(verifiers.remove(token)).equals(oauth.getFirst(OAuth.OAUTH_VERIFIER, true)))) {
                    form(exchange, 401, "error=unauthorized");
                    return;
                }
                String newToken = UUID.randomUUID().toString();
                tokens.put(newToken, UUID.randomUUID().toString());
                form(exchange, 200, "oauth_token=" + newToken + "&oauth_token_secret=" + tokens.get(newToken)
                        + (path.equals("/request_token") ? "&oauth_callback_confirmed=true" : ""));
            } else {
                form(exchange, 404, "error=not_found");
            }
        } catch (Exception e) {
            form(exchange, 400, "error=" + OAuth.percentEncode(String.valueOf(e.getMessage())));
        }
    }

    /** The request's OAuth parameters if its HMAC-SHA1 signature is right for its consumer and token; else null. */
    private HttpParameters signed(final HttpExchange exchange) throws Exception {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null) {
            return null;
        }
        HttpParameters oauth = OAuth.oauthHeaderToParamsMap(header);
        String signature = oauth.getFirst(OAuth.OAUTH_SIGNATURE, true);
        oauth.remove(OAuth.OAUTH_SIGNATURE);
        String consumerSecret = consumers.get(String.valueOf(oauth.getFirst(OAuth.OAUTH_CONSUMER_KEY, true)));
        String token = oauth.getFirst(OAuth.OAUTH_TOKEN, true);
        String tokenSecret = token == null ? "" : tokens.get(token);
        if (consumerSecret == null || tokenSecret == null) {
            return null;
        }
        HmacSha1MessageSigner signer = new HmacSha1MessageSigner();
        signer.setConsumerSecret(consumerSecret);
        signer.setTokenSecret(tokenSecret);
        // Only the OAuth header parameters are signed here. Query and form body parameters, which
        // OAuth 1.0a puts into the signature base string, are left out, so a client that signs
        // them gets no match.
        final String url = "https://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
        String expected = signer.sign(new HttpRequest() {
            public String getMethod() {
                return exchange.getRequestMethod();
            }

            public String getRequestUrl() {
                return url;
            }

            public void setRequestUrl(String url) {
            }

            public void setHeader(String name, String value) {
            }

            public String getHeader(String name) {
                return exchange.getRequestHeaders().getFirst(name);
            }

            public Map<String, String> getAllHeaders() {
                return Collections.emptyMap();
            }

            public InputStream getMessagePayload() {
                return exchange.getRequestBody();
            }

            public String getContentType() {
                return exchange.getRequestHeaders().getFirst("Content-Type");
            }

            public Object unwrap() {
                return exchange;
            }
        }, oauth);
        return expected.equals(signature) ? oauth : null;
    }

    private static void form(HttpExchange exchange, int status, String body) throws IOException {
        HttpStandIn.reply(exchange, status, "application/x-www-form-urlencoded", body);
    }
}
