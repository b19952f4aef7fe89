/*
 * Drives AuthPlugin through AppHost's bridge calls against an AccountServerStandIn holding one
 * password account. Session input is staged by writing the plugin's loginInfo_* keys into the
 * default shared preferences, and outcomes are checked both in the callback's JSON and in those
 * keys, so the tests depend on the key names. Password, Facebook and Google sessions are refreshed
 * and error texts are checked, and a replacement HTTPS server shows how incomplete or bodiless
 * answers are reported.
 */
package de.jallator.plugin.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zzp;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import de.jallator.appv2.AppHost;
import de.jallator.stubs.HttpStandIn;
import de.jallator.stubs.account.AccountServerStandIn;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Date;

/** AuthPlugin against the account-server stand-in, reached as api.homeservice.example (stubs/peers/hosts). */
@RunWith(RobolectricTestRunner.class)
public class AuthPluginTest {

    private AccountServerStandIn server;
    private AppHost host;

    @Before
    public void start() throws Exception {
        // The account is registered before AppHost starts the app, so it exists for every call the
        // test makes.
        server = new AccountServerStandIn();
        server.addAccount("anna@example.org", "geheim", false);
        host = new AppHost();
    }

    @After
    public void stop() {
        server.stop();
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(host.activity);
    }

    private void storeAccount(String type, String email, String password) {
        // commit writes synchronously, so the values are in place before the next plugin call
        // reads them.
        preferences().edit().putString("loginInfo_accountType", type).putString("loginInfo_email", email)
                .putString("loginInfo_password", password).commit();
    }

    @Test
    public void refreshesAPasswordSession() throws Exception {
        storeAccount("jallator", "anna@example.org", "geheim");
        AppHost.Result result = host.callAndWait("AuthPlugin", "refreshSession", "[]");
        // The result's message doubles as the assertion's message, so a failed status shows the
        // plugin's error text.
        assertEquals(result.message(), PluginResult.Status.OK, result.status());
        // keepCallback stays true, so the plugin's callback remains open for further results.
        assertTrue(result.result.getKeepCallback());
        JSONObject user = new JSONObject(result.message());
        assertEquals("loginSuccess", user.getString("tag"));
        assertEquals("jallator", user.getString("accountType"));
        assertEquals(user.getString("sessionId"), preferences().getString("loginInfo_sessionId", ""));
        assertEquals(user.getString("userId"), preferences().getString("loginInfo_userId", ""));
        assertEquals("geheim", preferences().getString("loginInfo_password", ""));
    }

    @Test
    public void reportsWrongPasswordsAndMissingAccounts() throws Exception {
        storeAccount("jallator", "anna@example.org", "falsch");
        // Errors from the server come back as "code:text" inside a JSON string.
        assertEquals("\"1005:Wrong email or password\"", host.callAndWait("AuthPlugin", "refreshSession", "[]").message());

        storeAccount("jallator", "anna@example.org", "");
        // Android's org.json writes "/" as "\/", hence the escaped slash.
        assertEquals("\"Email and\\/or password missing.\"", host.callAndWait("AuthPlugin", "refreshSession", "[]").message());

        storeAccount("", "", "");
        AppHost.Result result = host.callAndWait("AuthPlugin", "refreshSession", "[]");
        assertEquals(PluginResult.Status.ERROR, result.status());
        assertEquals("\"Account type not found.\"", result.message());

        // The plugin answers an action it does not know with its own message, rather than leaving
        // AppHost to send INVALID_ACTION.
        assertEquals("\"Unknown action: login\"", host.callAndWait("AuthPlugin", "login", "[]").message());
    }

    @Test
    public void refreshesAFacebookSessionAndLogsOut() throws Exception {
        // The application id is set before sdkInitialize, which needs one.
        FacebookSdk.setApplicationId("123456");
        FacebookSdk.sdkInitialize(host.activity.getApplicationContext());
        // Expiry is 3 600 000 ms, one hour, after now, so the token has not run out when the
        // plugin reads it.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "123456", "fb-user", Collections.<String>emptyList(),
                null, null, new Date(System.currentTimeMillis() + 3600000), null, null));

        AppHost.Result result = host.callAndWait("AuthPlugin", "refreshFacebookSession", "[]");
        assertEquals(result.message(), PluginResult.Status.OK, result.status());
        assertEquals("facebook", new JSONObject(result.message()).getString("accountType"));
        assertEquals("facebook", preferences().getString("loginInfo_accountType", ""));

        // a server answer without the user's fields, or an error status without a body, comes back as an error
        server.stop();
        // Bound only after server.stop(), on the local port the app's requests reach, so the
        // account server must release it first.
        HttpsServer broken = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        broken.setHttpsConfigurator(new HttpsConfigurator(HttpStandIn.tls()));
        // HttpServer picks the longest matching context: every path gets "{}" with status 200
        // except the password-session path, which gets 500 with no body (length -1).
        broken.createContext("/", exchange -> HttpStandIn.reply(exchange, 200, "{}"));
        broken.createContext("/APIv3/session/password", exchange -> exchange.sendResponseHeaders(500, -1));
        broken.start();
        try {
            assertEquals(PluginResult.Status.ERROR, host.callAndWait("AuthPlugin", "refreshFacebookSession", "[]").status());
            storeAccount("jallator", "anna@example.org", "geheim");
            // The error message is the status code followed by the empty body text.
            assertEquals("\"500:\"", host.callAndWait("AuthPlugin", "refreshSession", "[]").message());
        } finally {
            // stop(0) closes at once, without waiting for open exchanges.
            broken.stop(0);
        }

        assertEquals("true", host.callAndWait("AuthPlugin", "logoutFacebook", "[]").message());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    /**
     * Google's SDK completes silentSignIn from the sign-in that its sign-in screen saved, handed to it here; signOut waits
     * behind the SDK's dialog that Play services are missing, cancelled as a user does with Back.
     */
    @Test
    public void refreshesAGoogleSessionAndLogsOut() throws Exception {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com").requestEmail().build();
        // expirationTime is in seconds: now in ms / 1000 + 3600 is one hour ahead.
        JSONObject signIn = new JSONObject().put("id", "g-user").put("tokenId", "g-id-token").put("email", "ben@example.org")
                .put("expirationTime", System.currentTimeMillis() / 1000 + 3600).put("obfuscatedIdentifier", "g-user")
                .put("grantedScopes", new JSONArray().put("profile").put("email").put("openid"));
        // the SDK's store of the sign-in (saved, and kept in memory for this class loader)
        zzp.zzd(host.activity).zzc(options, GoogleSignInAccount.zaa(signIn.toString()));

        AppHost.Result result = host.callAndWait("AuthPlugin", "refreshGoogleSession", "[]");
        assertEquals(result.message(), PluginResult.Status.OK, result.status());
        JSONObject user = new JSONObject(result.message());
        assertEquals("loginSuccess", user.getString("tag"));
        assertEquals("google", user.getString("accountType"));
        // The expected email is built from the id token's hashCode, not taken from the sign-in's
        // email field.
        assertEquals("google-" + "g-id-token".hashCode() + "@google.example", user.getString("email"));
        // With only the account type "google" stored, refreshSession still answers with a Google
        // session.
        storeAccount("google", "", "");
        assertEquals("google", new JSONObject(host.callAndWait("AuthPlugin", "refreshSession", "[]").message()).getString("accountType"));

        // Not waited on, since its result comes only after the dialog is closed.
        String logout = host.call("AuthPlugin", "logoutGoogle", "[]");
        // "none" is no call's callback id, so this only runs the main looper for 100 ms to let the
        // dialog open; results arriving meanwhile are held for later.
        host.next(100, "none");
        ShadowDialog.getLatestDialog().cancel();
        // Cancelling lets signOut finish, and the logout call then answers true.
        assertEquals("true", host.next(5000, logout).message());
    }
}
