package de.jallator.plugin.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import de.jallator.appv2.AppHost;
import de.jallator.stubs.account.AccountServerStandIn;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Date;

/** AuthPlugin against the account-server stand-in, reached as api.homeservice.example (stubs/peers/hosts). */
@RunWith(RobolectricTestRunner.class)
public class AuthPluginTest {

    private AccountServerStandIn server;
    private AppHost host;

    @Before
    public void start() throws Exception {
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
        preferences().edit().putString("loginInfo_accountType", type).putString("loginInfo_email", email)
                .putString("loginInfo_password", password).commit();
    }

    @Test
    public void refreshesAPasswordSession() throws Exception {
        storeAccount("jallator", "anna@example.org", "geheim");
        AppHost.Result result = host.callAndWait("AuthPlugin", "refreshSession", "[]");
        assertEquals(result.message(), PluginResult.Status.OK, result.status());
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
        assertEquals("\"1005:Wrong email or password\"", host.callAndWait("AuthPlugin", "refreshSession", "[]").message());

        storeAccount("jallator", "anna@example.org", "");
        assertEquals("\"Email and\\/or password missing.\"", host.callAndWait("AuthPlugin", "refreshSession", "[]").message());

        storeAccount("", "", "");
        AppHost.Result result = host.callAndWait("AuthPlugin", "refreshSession", "[]");
        assertEquals(PluginResult.Status.ERROR, result.status());
        assertEquals("\"Account type not found.\"", result.message());

        assertEquals("\"Unknown action: login\"", host.callAndWait("AuthPlugin", "login", "[]").message());
    }

    @Test
    public void refreshesAFacebookSessionAndLogsOut() throws Exception {
        FacebookSdk.setApplicationId("123456");
        FacebookSdk.sdkInitialize(host.activity.getApplicationContext());
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "123456", "fb-user", Collections.<String>emptyList(),
                null, null, new Date(System.currentTimeMillis() + 3600000), null, null));

        AppHost.Result result = host.callAndWait("AuthPlugin", "refreshFacebookSession", "[]");
        assertEquals(result.message(), PluginResult.Status.OK, result.status());
        assertEquals("facebook", new JSONObject(result.message()).getString("accountType"));
        assertEquals("facebook", preferences().getString("loginInfo_accountType", ""));

        assertEquals("true", host.callAndWait("AuthPlugin", "logoutFacebook", "[]").message());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    /** Google's sign-in service can't be reached and its SDK takes no token from outside: the calls reach the SDK, no error. */
    @Test
    public void googleSignInRunsUpToTheSdk() throws Exception {
        storeAccount("google", "", "");
        host.call("AuthPlugin", "refreshSession", "[]");
        host.call("AuthPlugin", "refreshGoogleSession", "[]");
        host.call("AuthPlugin", "logoutGoogle", "[]");
        assertNull(host.next(1000));
    }
}
