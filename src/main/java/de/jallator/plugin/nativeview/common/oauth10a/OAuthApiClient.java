/*
 * Runs a whole OAuth 1.0a handshake in one blocking call. executeOAuthProcess posts the client
 * name to obtain consumer credentials, then builds signpost's consumer and provider from them and
 * fetches a request token. It sends the authorization URL with the user's credentials to get a
 * verifier, then trades the verifier for the access token. The consumer object carries first the
 * request token and then the access token between the two provider calls, so those calls must stay
 * in this order on the same consumer. postForm serves only the first request, which is unsigned.
 */
package de.jallator.plugin.nativeview.common.oauth10a;

import android.util.Log;

import de.jallator.plugin.nativeview.common.Network.HttpClient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;

import org.json.JSONObject;

/**
 * A service's OAuth 1.0a exchange, under baseUrl + oauthPrefix: a consumer token for the client's name
 * (POST client=name, answered {key, secret}), a request token, its authorization with the user's email
 * and password (GET /authorize, answered oauth_verifier=...), and the access token. Signed with
 * HMAC-SHA1 (signpost). It blocks: run it off the UI thread.
 */
public class OAuthApiClient {

    private static final String TAG = OAuthApiClient.class.getSimpleName();

    private final String mOAuthUrl;
    private final String mConsumerTokenPath;
    private final String mRequestTokenPath;
    private final String mAccessTokenPath;
    private final String mClientName;

    public OAuthApiClient(String baseUrl, String oauthPrefix, String consumerTokenPath, String requestTokenPath,
                          String accessTokenPath, String clientName) {
        // Joined by plain concatenation, so the parts bring their own slashes: base "api" with
        // prefix "/oauth" and path "/token" give "api/oauth/token".
        mOAuthUrl = baseUrl + oauthPrefix;
        mConsumerTokenPath = consumerTokenPath;
        mRequestTokenPath = requestTokenPath;
        mAccessTokenPath = accessTokenPath;
        mClientName = clientName;
    }

    /** The tokens; those after a failed step stay null (the failure is logged). */
    public OAuthAccessTokens executeOAuthProcess(String email, String password) {
        // Declared outside the try so the catch can still return consumer credentials obtained
        // before a later step failed.
        String consumerKey = null;
        String consumerSecret = null;
        OAuthConsumer consumer = null;
        try {
            JSONObject consumerToken = new JSONObject(postForm(mOAuthUrl + mConsumerTokenPath,
                    "client=" + OAuth.percentEncode(mClientName)));
            // getString throws when a field is missing, which lands in the catch with only the
            // fields read so far.
            consumerKey = consumerToken.getString("key");
            consumerSecret = consumerToken.getString("secret");
            consumer = new DefaultOAuthConsumer(consumerKey, consumerSecret);
            OAuthProvider provider = new DefaultOAuthProvider(mOAuthUrl + mRequestTokenPath, mOAuthUrl + mAccessTokenPath,
                    mOAuthUrl + "/authorize");
            // OUT_OF_BAND sends no callback URL; the returned URL already has a query string
            // carrying the request token, which is why the credentials are appended with "&".
            String authorizeUrl = provider.retrieveRequestToken(consumer, OAuth.OUT_OF_BAND);
            // trim drops surrounding whitespace so it does not end up in the verifier's value,
            // e.g. "oauth_verifier=abc\n" yields "abc".
            String authorization = new HttpClient().sendRequest(authorizeUrl + "&email=" + OAuth.percentEncode(email)
                    + "&password=" + OAuth.percentEncode(password), "GET").getData().trim();
            provider.retrieveAccessToken(consumer, OAuth.decodeForm(authorization).getFirst(OAuth.OAUTH_VERIFIER));
            return new OAuthAccessTokens(consumerKey, consumerSecret, consumer.getToken(), consumer.getTokenSecret());
        } catch (Exception e) {
            Log.e(TAG, "OAuth exchange failed: " + e.getMessage());
            return new OAuthAccessTokens(consumerKey, consumerSecret, null, null);
        }
    }

    private static String postForm(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        // The "\\A" delimiter makes the whole body a single token, and an empty body gives "".
        // getInputStream throws IOException on an error status, which executeOAuthProcess catches.
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        } finally {
            connection.disconnect();
        }
    }
}
