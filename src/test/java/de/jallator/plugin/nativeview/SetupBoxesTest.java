/*
 * Opens one setup box at a time through NativeViewPlugin as SetupBoxView and checks how each one
 * validates input and which setup request it sends to JavaScript. box builds the dosInfo with
 * SearchViewsTest.dos and keeps it in the dos field, which setup compares with the dosId of every
 * request. loggedIn answers the requestData that login boxes send when they open. Some tests start
 * Gardena, Discovergy or place services and stop them in finally blocks. Invalid input is expected
 * to mark a field with an error and send nothing, which is checked through a null from next with
 * the callback id.
 */
package de.jallator.plugin.nativeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import de.jallator.appv2.R;
import de.jallator.plugin.nativeview.views.devicesearch.LinkitSelectionView;
import de.jallator.stubs.discovergy.DiscovergyServiceStandIn;
import de.jallator.stubs.gardena.GardenaServiceStandIn;
import de.jallator.stubs.places.PlaceServiceStandIn;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Each setup box, opened through NativeViewPlugin as "SetupBoxView" for a device or service that needs setup. */
@RunWith(RobolectricTestRunner.class)
public class SetupBoxesTest {

    private final ViewHost views = new ViewHost();
    /**
     * dosInfo of the box most recently opened by box; setup and loggedIn read it, so box has to
     * come first.
     */
    private JSONObject dos;

    private NativeView box(String connector, String name) throws Exception {
        // The dosId is the lower-cased name plus "-1", e.g. "Nest" gives "nest-1".
        dos = SearchViewsTest.dos(name.toLowerCase() + "-1", connector, name);
        return views.show("SetupBoxView", new JSONArray().put(new JSONObject().put("dosInfo", dos).put("activeRoomId", "room-1")
                .put("requiresSetup", true)));
    }

    private void send(JSONObject data) throws Exception {
        views.host.callAndWait("NativeViewPlugin", "message", new JSONArray().put(data).toString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int id, String text) {
        ((EditText) views.find(id)).setText(text);
    }

    private CharSequence error(int id) throws Exception {
        // 50 ms of next gives errors set after a click time to appear before getError is read.
        views.host.next(50, "none");
        return ((EditText) views.find(id)).getError();
    }

    /** Presses the button and answers the setup request that it sent: tag, action and setupInfo. */
    private JSONObject setup(int button) throws Exception {
        JSONObject request = views.click(button);
        // Every request must name the same dosId as the open box.
        assertEquals(dos.getString("dosId"), request.getJSONObject("dosInfo").getString("dosId"));
        return request;
    }

    private void loggedIn(boolean loggedIn) throws Exception {
        // Login boxes send requestData on opening; the reply's isLoggedIn flag decides between the
        // login panel and the logout panel.
        JSONObject request = views.result();
        assertEquals("requestData", request.getString("tag"));
        send(new JSONObject().put("requestDataResponse", new JSONObject().put("dosInfo", dos)
                .put("data", new JSONObject().put("isLoggedIn", loggedIn))));
    }

    @Test
    public void loginServicesLogInAndOut() throws Exception {
        box("NestServiceConnector", "Nest");
        loggedIn(false);
        assertEquals(View.VISIBLE, views.find(R.id.ll_login_panel).getVisibility());
        assertNotNull(((ImageView) views.find(R.id.iv_icon)).getDrawable());
        // An empty login marks the first field with "Error" and sends no request.
        views.find(R.id.btn_login).performClick();
        assertEquals("Error", error(R.id.et_input_1).toString());
        assertNull(views.host.next(50, views.callbackId));
        type(R.id.et_input_1, "anna@example.org");
        type(R.id.et_input_2, "geheim");
        // A filled login sends setupConnector with action login and the password in setupInfo, and
        // the button stays off until a response arrives. An error response re-enables it and shows
        // an alert, and an empty response closes the box.
        JSONObject login = setup(R.id.btn_login);
        assertEquals("setupConnector", login.getString("tag"));
        assertEquals("login", login.getString("action"));
        assertEquals("geheim", login.getJSONObject("setupInfo").getString("password"));
        assertFalse(views.find(R.id.btn_login).isEnabled());
        send(new JSONObject().put("setupResponse", new JSONObject().put("error", "Wrong password")));
        assertTrue(views.find(R.id.btn_login).isEnabled());
        assertEquals("Wrong password", shadowOf(views.alert()).getMessage().toString());
        views.alert().dismiss();
        send(new JSONObject().put("setupResponse", new JSONObject()));
        assertFalse(views.view.isAdded());

        // Tesla, reported as logged in, shows the logout panel, whose button sends action logout.
        box("TeslaDeviceConnector", "Tesla");
        loggedIn(true);
        assertEquals(View.VISIBLE, views.find(R.id.ll_logout_panel).getVisibility());
        assertEquals("logout", setup(R.id.btn_logout).getString("action"));
    }

    @Test
    public void gardenaLogsInAtItsServiceAndHandsOnTheTokens() throws Exception {
        // The Gardena service is given anna's credentials; below, falsch is refused and geheim
        // accepted.
        GardenaServiceStandIn gardena = new GardenaServiceStandIn("anna@example.org:geheim");
        try {
            box("GardenaAccountProvider", "Gardena");
            loggedIn(false);
            // an empty email is marked on the UI thread; from the login's worker thread the view would throw there
            AtomicReference<Throwable> thrown = new AtomicReference<>();
            // Collects exceptions from any thread while the empty login runs; the handler is reset
            // to null before asserting, so it does not outlive the check.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.set(e));
            views.find(R.id.btn_login).performClick();
            // Polls up to 50 times until the error shows up on the field.
            for (int i = 0; i < 50 && error(R.id.et_input_1) == null; i++) {
                views.host.next(20, "none");
            }
            Thread.setDefaultUncaughtExceptionHandler(null);
            assertNull(thrown.get());
            assertEquals("Error", String.valueOf(error(R.id.et_input_1)));
            type(R.id.et_input_1, "anna@example.org");
            type(R.id.et_input_2, "falsch");
            views.find(R.id.btn_login).performClick();
            // A refused login sends nothing within 1000 ms.
            assertNull(views.host.next(1000, views.callbackId));
            // the failed login is shown, and the inputs can be used again
            views.alert().dismiss();
            assertTrue(views.find(R.id.btn_login).isEnabled());

            // Closing and reopening the box starts the second login with fresh fields.
            views.view.dismiss();
            box("GardenaAccountProvider", "Gardena");
            loggedIn(false);
            type(R.id.et_input_1, "anna@example.org");
            type(R.id.et_input_2, "geheim");
            JSONObject login = setup(R.id.btn_login);
            // The service's token appears in setupInfo and is also copied into the dosInfo's
            // miscDescription.
            String token = login.getJSONObject("setupInfo").getString("token");
            assertEquals(token, login.getJSONObject("dosInfo").getJSONObject("miscDescription").getString("token"));
        } finally {
            gardena.stop();
        }
    }

    @Test
    public void modbusDevicesConnectWithAnAddress() throws Exception {
        box("VartaDeviceConnector", "Varta");
        assertNotNull(((ImageView) views.find(R.id.iv_icon)).getDrawable());
        type(R.id.et_input_1, "Battery");
        // 300 is outside 0 to 255 for an IPv4 octet, so the address field is marked.
        type(R.id.et_input_2, "192.168.1.300");
        views.find(R.id.btn_connect).performClick();
        assertEquals("Error", error(R.id.et_input_2).toString());
        type(R.id.et_input_2, "192.168.1.30");
        // 70000 is above 65535, the highest port, so the port field is marked.
        type(R.id.et_input_3, "70000");
        views.find(R.id.btn_connect).performClick();
        assertEquals("Error", error(R.id.et_input_3).toString());
        // Neither of the two invalid attempts sent a request.
        assertNull(views.host.next(50, views.callbackId));
        type(R.id.et_input_3, "");
        // With the port left empty, 502, the usual Modbus TCP port, is sent.
        JSONObject connect = setup(R.id.btn_connect).getJSONObject("setupInfo");
        assertEquals("192.168.1.30", connect.getString("ipAddress"));
        assertEquals(502, connect.getInt("port"));
    }

    /** Scans with the zxing scanner, handing it the scanner's result. */
    private void scan(String contents) throws Exception {
        // The scan button must start the zxing CaptureActivity for a result; the test then returns
        // RESULT_OK with the given contents as the scan result.
        views.find(R.id.btn_scan).performClick();
        ShadowActivity activity = shadowOf(views.host.activity);
        Intent started = activity.getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
        activity.receiveResult(started, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, contents));
        views.host.next(50, "none");
    }

    @Test
    public void tradfriAndSmokeDetectorTakeTypedOrScannedCodes() throws Exception {
        box("IkeaTradfriDeviceConnector", "Gateway");
        views.find(R.id.btn_submit).performClick();
        assertEquals("Error", error(R.id.et_security_key).toString());
        // From "SN:1234,Ab12Cd34Ef56" the box keeps "Ab12Cd34Ef56", the part after the comma, as
        // the security key and sends it as psk.
        scan("SN:1234,Ab12Cd34Ef56");
        assertEquals("Ab12Cd34Ef56", ((EditText) views.find(R.id.et_security_key)).getText().toString());
        JSONObject authorize = setup(R.id.btn_submit);
        assertEquals("authorizeGateway", authorize.getString("action"));
        assertEquals("Ab12Cd34Ef56", authorize.getJSONObject("setupInfo").getString("psk"));

        box("SoluconServiceConnector", "Smoke");
        views.find(R.id.btn_submit).performClick();
        assertEquals("Error", error(R.id.et_input_1).toString());
        // The smoke detector takes the scanned code whole, "SD-0042".
        scan("SD-0042");
        type(R.id.et_input_2, "Hallway");
        JSONObject sensor = setup(R.id.btn_submit);
        assertEquals("createSmokeDetector", sensor.getString("tag"));
        assertEquals("SD-0042", sensor.getJSONObject("setupInfo").getString("code"));
    }

    @Test
    public void trafficAndWeatherTakeSuggestedPlaces() throws Exception {
        // Place suggestions come from the place service started on port 8088.
        PlaceServiceStandIn places = new PlaceServiceStandIn(8088);
        try {
            box("GoogleTrafficServiceConnector", "Traffic");
            AutoCompleteTextView start = views.find(R.id.et_input_1);
            start.setText("berlin hauptbahnhof");
            // Waits up to 50 rounds for suggestions to fill the adapter.
            for (int i = 0; i < 50 && start.getAdapter().getCount() == 0; i++) {
                views.host.next(20, "none");
            }
            assertEquals("Berlin Hauptbahnhof, Europaplatz 1, 10557 Berlin", start.getAdapter().getItem(0).toString());
            type(R.id.et_input_2, "atlantis");
            views.find(R.id.btn_submit).performClick();
            // The button is off while the addresses are checked; "atlantis" is then marked Invalid
            // address.
            assertFalse(views.find(R.id.btn_submit).isEnabled());
            for (int i = 0; i < 50 && error(R.id.et_input_2) == null; i++) {
                views.host.next(20, "none");
            }
            assertEquals("Invalid address", error(R.id.et_input_2).toString());
            type(R.id.et_input_2, "hamburg");
            // Accepted places are sent as location ids, berlin-hbf for the start and hamburg-hbf
            // for the end.
            JSONObject traffic = setup(R.id.btn_submit).getJSONObject("setupInfo");
            assertEquals("berlin-hbf", traffic.getString("startLocationId"));
            assertEquals("hamburg-hbf", traffic.getString("endLocationId"));

            box("WeatherServiceConnector", "Weather");
            type(R.id.et_input_1, "Köln");
            ((Spinner) views.find(R.id.spinner_day)).setSelection(1);
            // Weather sends no setup request: submit puts the place's geocode, the day and the
            // place name into dosInfo and opens the linkit selection, whose request carries them.
            views.find(R.id.btn_submit).performClick();
            JSONObject request = views.result();
            assertEquals("getSupportedLinkits", request.getString("tag"));
            assertTrue(views.host.activity.getFragmentManager().findFragmentByTag("linkitSetupBoxView") instanceof LinkitSelectionView);
            JSONObject weather = request.getJSONObject("dosInfo").getJSONObject("miscDescription");
            assertEquals("tomorrow", weather.getString("selectedDay"));
            assertEquals(50.9413, weather.getJSONObject("geoCode").getDouble("lat"), 1e-6);
            assertEquals("Kölner Dom", request.getJSONObject("dosInfo").getString("userName"));
        } finally {
            places.stop();
        }
    }

    @Test
    public void discovergyRunsTheOAuthExchange() throws Exception {
        DiscovergyServiceStandIn discovergy = new DiscovergyServiceStandIn("anna@example.org:geheim");
        try {
            box("DiscovergyServiceConnectorV2", "Discovergy");
            loggedIn(false);
            assertNotNull(((ImageView) views.find(R.id.iv_icon)).getDrawable());
            type(R.id.et_input_1, "anna@example.org");
            type(R.id.et_input_2, "falsch");
            // A wrong password still sends a request, but its setupInfo has no token.
            JSONObject refused = setup(R.id.btn_login).getJSONObject("setupInfo");
            assertFalse(refused.has("token"));

            type(R.id.et_input_2, "geheim");
            JSONObject login = setup(R.id.btn_login).getJSONObject("setupInfo");
            // The right password yields consumer_key, token and token_secret.
            assertTrue(login.has("consumer_key") && login.has("token") && login.has("token_secret"));
        } finally {
            discovergy.stop();
        }
    }

    @Test
    public void hueShowsItsInstructionsAndAuthorizesTheBridge() throws Exception {
        box("HueDeviceConnector", "Bridge");
        // The Hue box asks to authorize the bridge as soon as it opens and shows its instructions
        // with the device name.
        assertEquals("authorizeBridge", views.result().getString("action"));
        assertEquals("Press the link button on your Bridge to connect it.", ((TextView) views.find(R.id.tv_description)).getText().toString());
    }
}
