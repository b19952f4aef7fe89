/*
 * Drives the onboarding flow under Robolectric through a ViewHost, against an AccountServerStandIn
 * that is started before each test with one account and stopped after it. Each test opens
 * OnboardingLandingView with a JSON argument. It then waits for each named dialog fragment with
 * await, which also points views.view at that dialog so find, type and text search it. Results
 * sent back to JavaScript are read with views.result or with host.next and the view's callback id,
 * and the tests expect null from next where no result should arrive. The tests cover password
 * login, a rejected email and password, signup with a home network choice, migration, and the
 * Google and Facebook buttons.
 */
package de.jallator.plugin.nativeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import de.jallator.appv2.R;
import de.jallator.plugin.nativeview.views.Onboarding.HomeNetwork.HomeNetworkSelectionView;
import de.jallator.plugin.nativeview.views.Onboarding.Login.LocalLoginView;
import de.jallator.plugin.nativeview.views.Onboarding.Login.SignupView;
import de.jallator.plugin.nativeview.views.Onboarding.Migration.MigrationView;
import de.jallator.plugin.nativeview.views.Onboarding.ProgressBar.MigrationProgressView;
import de.jallator.stubs.account.AccountServerStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

/** Onboarding from OnboardingLandingView, opened through NativeViewPlugin, against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * Shared host for plugin calls and the view under test; views.view is the dialog that find,
     * type and text act on, so await or show must set it before those helpers are used.
     */
    private final ViewHost views = new ViewHost();
    private AccountServerStandIn server;

    @Before
    public void startServer() throws Exception {
        server = new AccountServerStandIn();
        // The one account present from the start; its third argument is false, whereas carl in the
        // migration test is added with true and goes through migration after his password.
        server.addAccount("anna@example.org", "geheim", false);
    }

    @After
    public void stopServer() {
        // Stops the server after every test, so each test works against its own freshly started
        // instance.
        server.stop();
    }

    /** Waits until the fragment with the tag is on screen and makes it the view that find() searches. */
    private NativeView await(String tag) throws Exception {
        // Tries up to 200 times, each pass first calling next(20, "none"); a fragment counts only
        // once its dialog exists and is showing, so a fragment found by tag before its dialog is
        // up is not taken. Setting views.view on success is what moves find onto the new screen.
        for (int i = 0; i < 200; i++) {
            views.host.next(20, "none");
            NativeView view = (NativeView) views.host.activity.getFragmentManager().findFragmentByTag(tag);
            if (view != null && view.getDialog() != null && view.getDialog().isShowing()) {
                views.view = view;
                return view;
            }
        }
        // After 200 passes without the dialog the test fails and names the missing tag.
        throw new AssertionError(tag + " not shown");
    }

    /** The alert dialog that comes up within a few seconds. */
    private AlertDialog awaitAlert() throws Exception {
        // views.alert() throws AssertionError while no alert is up; misses with i from 0 to 99 are
        // swallowed and the miss at i == 100 is rethrown, so there are 101 tries in all.
        for (int i = 0; ; i++) {
            try {
                return views.alert();
            } catch (AssertionError e) {
                if (i == 100) {
                    throw e;
                }
            }
        }
    }

    /**
     * setText on the field also runs any text watchers the view registered, so validation tied to
     * typing happens here.
     */
    private void type(int id, String text) {
        ((EditText) views.find(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) views.find(id)).getText().toString();
    }

    /** Welcome, then the email on the login landing. */
    private void landing(String email) throws Exception {
        // The landing gets an activeRoomId; after welcome and the start button, btn_next on the
        // login landing submits the email, and the caller waits for whichever screen that account
        // leads to.
        views.show("OnboardingLandingView", new JSONArray().put(new JSONObject().put("activeRoomId", "room-1")));
        await("welcomeView");
        views.find(R.id.btn_start).performClick();
        await("loginLandingView");
        type(R.id.et_email, email);
        views.find(R.id.btn_next).performClick();
    }

    private void initSuccess() throws Exception {
        // Sends JavaScript's initSuccess message with a new room id through the plugin's message
        // action; the 100 ms of next afterwards lets the views react before the caller checks
        // fragments.
        views.host.callAndWait("NativeViewPlugin", "message", new JSONArray().put(new JSONObject().put("initSuccess", true)
                .put("activeRoomId", "room-2")).toString());
        views.host.next(100, "none");
    }

    @Test
    public void aFailedLoginMessageLeadsToTheLoginWhenClosedWithBack() throws Exception {
        // Puts hasShownLandingScreen into the default shared preferences before the view opens;
        // the landing then gets loginWithPasswordSuccessed false, shows an error alert, and Back
        // on that alert must lead to the login landing.
        PreferenceManager.getDefaultSharedPreferences(views.host.activity).edit().putBoolean("hasShownLandingScreen", true).commit();
        views.show("OnboardingLandingView", new JSONArray().put(new JSONObject().put("loginWithPasswordSuccessed", false)));
        awaitAlert().onBackPressed();
        await("loginLandingView");
    }

    @Test
    public void anExistingAccountLogsInWithItsPassword() throws Exception {
        // anna@example is expected to fail the email check, so no new screen opens and the email
        // field carries the error text after 50 ms of next.
        landing("anna@example");
        views.host.next(50, "none");
        assertEquals("Please enter a valid email address", String.valueOf(((EditText) views.find(R.id.et_email)).getError()));

        type(R.id.et_email, "anna@example.org");
        views.find(R.id.btn_next).performClick();
        assertTrue(await("localLogin") instanceof LocalLoginView);
        assertEquals("anna@example.org", text(R.id.tv_email));
        // Forgot password first asks for confirmation; the positive button triggers the reset, and
        // a second alert confirms it with the address.
        views.find(R.id.btn_password_forgot).performClick();
        views.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("We have sent an email to anna@example.org to reset your password.",
                shadowOf(awaitAlert()).getMessage().toString());
        views.alert().dismiss();

        // A wrong password shows an alert and sends no result for the callback id, and the login
        // screen must still be there afterwards.
        type(R.id.et_password, "falsch");
        views.find(R.id.btn_next).performClick();
        assertEquals("The email address or password is wrong.", shadowOf(awaitAlert()).getMessage().toString());
        views.alert().dismiss();
        assertNull(views.host.next(50, views.callbackId));

        await("localLogin");
        type(R.id.et_password, "geheim");
        views.find(R.id.btn_next).performClick();
        // The right password ends in a loginSuccess result that carries the email.
        JSONObject login = views.result();
        assertEquals("loginSuccess", login.getString("tag"));
        assertEquals("anna@example.org", login.getString("email"));
        // After initSuccess the whole onboarding fragment is gone.
        initSuccess();
        assertNull(views.host.activity.getFragmentManager().findFragmentByTag("OnboardingLandingView"));
    }

    @Test
    public void aNewAccountSignsUpAndChoosesItsHomeNetwork() throws Exception {
        // Sets up a Wi-Fi connection named Home through the host, which the home network screen
        // later shows as SSID.
        views.wifi("Home");

        landing("ben@example.org");
        assertTrue(await("signup") instanceof SignupView);
        // Signup stays off until both passwords are accepted and both boxes are ticked. "sommer"
        // (6 lower-case letters) is reported weak and does not match "sommer26"; "Sommer26" (8
        // characters, upper, lower and digit) is strong.
        assertFalse(views.find(R.id.btn_signup).isEnabled());
        type(R.id.et_password, "sommer");
        type(R.id.et_password_repeat, "sommer26");
        assertEquals("Weak password: use 8 or more characters with upper and lower case letters and a digit", text(R.id.tv_password_strength));
        assertEquals("The passwords do not match", text(R.id.tv_password_match));
        type(R.id.et_password, "Sommer26");
        type(R.id.et_password_repeat, "Sommer26");
        assertEquals("Strong password", text(R.id.tv_password_strength));
        views.find(R.id.cb_privacy).performClick();
        // With only the privacy box ticked the button is still off.
        assertFalse(views.find(R.id.btn_signup).isEnabled());
        views.find(R.id.cb_agb).performClick();
        views.find(R.id.btn_signup).performClick();
        JSONObject login = views.result();
        assertEquals("loginSuccess", login.getString("tag"));
        assertEquals("ben@example.org", login.getString("email"));

        initSuccess();
        assertTrue(await("homeNetworkSelection") instanceof HomeNetworkSelectionView);
        assertEquals("Home", text(R.id.et_ssid));
        // views.click returns the result the button sends; browse Wi-Fi sends setHomeNetwork with
        // the prefilled SSID.
        JSONObject home = views.click(R.id.btn_browse_wifi);
        assertEquals("setHomeNetwork", home.getString("tag"));
        assertEquals("Home", home.getString("homeNetwork"));
        // Wi-Fi stays on, but the phone leaves the network
        shadowOf((WifiManager) views.host.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(ShadowWifiInfo.newInstance());
        // The supplicant broadcast is what tells the view about the lost connection; after 50 ms
        // it has disabled browse Wi-Fi.
        views.host.activity.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.DISCONNECTED));
        views.host.next(50, "none");
        assertFalse(views.find(R.id.btn_browse_wifi).isEnabled());
        // Search later closes both the home network screen and the onboarding itself.
        views.find(R.id.btn_search_later).performClick();
        views.host.next(50, "none");
        assertNull(views.host.activity.getFragmentManager().findFragmentByTag("OnboardingLandingView"));
        assertNull(views.host.activity.getFragmentManager().findFragmentByTag("homeNetworkSelection"));
    }

    @Test
    public void anAccountThatNeedsMigrationIsMigratedThenLoggedIn() throws Exception {
        // carl is added with the third flag true, so after his password the flow goes to migration
        // rather than straight to loginSuccess.
        server.addAccount("carl@example.org", "alt", true);
        landing("carl@example.org");
        await("localLogin");
        type(R.id.et_password, "alt");
        views.find(R.id.btn_next).performClick();
        assertTrue(await("migrationView") instanceof MigrationView);
        // Migration can only start once privacy and terms are both ticked.
        assertFalse(views.find(R.id.btn_next).isEnabled());
        views.find(R.id.cb_privacy).performClick();
        views.find(R.id.cb_agb).performClick();
        views.find(R.id.btn_next).performClick();
        assertTrue(await("progressDialog") instanceof MigrationProgressView);

        // Migration runs against the account server and may take a while, so next waits up to
        // 15000 ms for the callback's result before it is parsed.
        JSONObject login = new JSONObject(views.host.next(15000, views.callbackId).message());
        assertEquals("loginSuccess", login.getString("tag"));
        assertEquals("carl@example.org", login.getString("email"));
    }

    @Test
    public void googleAndFacebookButtonsStartTheirSignIn() throws Exception {
        // Here the landing gets an empty object, and the welcome screen comes first.
        views.show("OnboardingLandingView", new JSONArray().put(new JSONObject()));
        await("welcomeView");
        views.find(R.id.btn_start).performClick();
        await("loginLandingView");
        views.find(R.id.btn_login_google).performClick();
        // Robolectric records started activities instead of running them, so the Google button is
        // checked by the class name of the sign-in activity it started.
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                shadowOf(views.host.activity).getNextStartedActivity().getComponent().getClassName());
        views.find(R.id.btn_login_facebook).performClick();
        // Only the package prefix of Facebook's started activity is checked.
        assertTrue(shadowOf(views.host.activity).getNextStartedActivity().getComponent().getClassName().startsWith("com.facebook."));
    }
}
