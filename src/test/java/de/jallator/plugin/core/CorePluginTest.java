/*
 * Drives CorePlugin's device, file, network, widget, media and misc areas through AppHost as
 * JavaScript would, with Robolectric shadows faking connectivity, Wi-Fi, settings and dialogs.
 * Each test gets a fresh host from start(). It sends the area name as the action and a JSON array
 * whose first element is the method name, followed by that method's arguments. Immediate replies
 * are read with callAndWait. Listeners and pickers are started with call, and their later results
 * are pulled with next, which gives null when nothing arrives in time. Device, widget, media and
 * misc replies are {type, data} objects unwrapped by data(), while file and network replies are
 * read raw.
 */
package de.jallator.plugin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import de.jallator.appv2.AppHost;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CorePluginTest {

    /**
     * Recreated by start() before each test; the two managers below come from its activity so the
     * tests can drive them through shadows.
     */
    private AppHost host;
    private ConnectivityManager connectivity;
    private WifiManager wifi;

    @Before
    public void start() {
        host = new AppHost();
        // The Wi-Fi manager is taken from the application context and connectivity from the
        // activity; connectWifi changes both through their shadows.
        connectivity = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifi = (WifiManager) host.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Fails the test at once when no result arrives, so callers read status and message without
     * null checks.
     */
    private AppHost.Result call(String area, String args) throws Exception {
        AppHost.Result result = host.callAndWait("CorePlugin", area, args);
        assertNotNull(result);
        return result;
    }

    /** The "data" of a {"type", "data"} reply, after checking its type. */
    private Object data(String area, String method, String args) throws Exception {
        // The arguments are pasted in after the method name, so args must be empty or start with a
        // comma, e.g. data("device", "isAppInstalled", ",\"x\"") sends ["isAppInstalled","x"].
        AppHost.Result result = call(area, "[\"" + method + "\"" + args + "]");
        // The raw message is the failure text, so an error reply shows its reason.
        assertEquals(result.message(), PluginResult.Status.OK, result.status());
        JSONObject reply = new JSONObject(result.message());
        assertEquals(method, reply.getString("type"));
        // opt gives null rather than throwing when a reply carries no data.
        return reply.opt("data");
    }

    /**
     * Makes Wi-Fi the active, connected network and enables Wi-Fi before installing the connection
     * info, so both the connectivity lookups and the Wi-Fi lookups see a connection.
     */
    private void connectWifi(WifiInfo info, String ip) throws Exception {
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        wifi.setWifiEnabled(true);
        // getByName with a literal address only parses it, with no DNS lookup.
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * Builds a shadow WifiInfo that carries only the SSID, for the usual connected case.
     */
    private void connectWifi(String ssid, String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        connectWifi(info, ip);
    }

    @Test
    public void deviceAnswersItsFacts() throws Exception {
        // Seeds the secure ANDROID_ID that getDeviceId is expected to echo back.
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals(Locale.getDefault().toString(), data("device", "getLocaleName", ""));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, data("device", "getDeviceName", ""));
        // The test expects the default Robolectric screen to count as a phone.
        assertEquals(false, data("device", "isTabletDevice", ""));
        // The app's own package counts as installed, and an unknown package gives false rather
        // than an error.
        assertEquals(true, data("device", "isAppInstalled", ",\"de.jallator.appv2\""));
        assertEquals(false, data("device", "isAppInstalled", ",\"com.example.missing\""));
        assertEquals(true, data("device", "playClickSound", ""));
        assertEquals("a1b2c3", data("device", "getDeviceId", ""));
    }

    @Test
    public void deviceSetsTheScreen() throws Exception {
        // Brightness set to 0.5 is read back within 0.001 to allow for float rounding.
        assertEquals(true, data("device", "setBrightness", ",0.5"));
        assertEquals(0.5, ((Number) data("device", "getBrightness", "")).doubleValue(), 0.001);

        assertEquals(true, data("device", "setKeepScreenOn", ",true"));
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // landscape-primary maps to SCREEN_ORIENTATION_LANDSCAPE. An unknown name gives false and
        // leaves the requested orientation as it was, as the second check shows.
        assertEquals(true, data("device", "setScreenOrientation", ",\"landscape-primary\""));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
        assertEquals(false, data("device", "setScreenOrientation", ",\"sideways\""));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
    }

    @Test
    public void deviceReportsAMissingArgument() throws Exception {
        // isAppInstalled without its package argument yields an ERROR status, not a false data
        // value.
        assertEquals(PluginResult.Status.ERROR, call("device", "[\"isAppInstalled\"]").status());
    }

    @Test
    public void fileReadsAnAssetAsText() throws Exception {
        AppHost.Result result = call("file", "[\"readAsText\",\"sample.txt\"]");
        // The asset is read whole, with its line breaks and final newline kept.
        assertEquals("first line\nsecond line\n", new JSONObject(result.message()).getString("content"));

        result = call("file", "[\"readAsText\",\"missing.txt\"]");
        assertEquals(PluginResult.Status.ERROR, result.status());
        // The message is a JSON string, hence the leading quote before the text.
        assertTrue(result.message(), result.message().startsWith("\"File not found"));
    }

    @Test
    public void networkAnswersForWifi() throws Exception {
        connectWifi("Home", "192.168.1.20");
        // Network replies are bare JSON values, so strings arrive quoted and booleans as true or
        // false.
        assertEquals("\"Home\"", call("network", "[\"getSsid\"]").message());
        assertEquals("\"wifi\"", call("network", "[\"getConnectionType\"]").message());
        assertEquals("\"192.168.1.20\"", call("network", "[\"getIpAddress\"]").message());
        assertEquals("true", call("network", "[\"isLocalNetwork\"]").message());
        assertEquals("true", call("network", "[\"hasInternetConnection\"]").message());

        // getNetworkInformation bundles the single answers; isHomeNetwork is false because no home
        // network has been set in this test.
        JSONObject info = new JSONObject(call("network", "[\"getNetworkInformation\"]").message());
        assertEquals("192.168.1.20", info.getString("ipAddress"));
        assertEquals("wifi", info.getString("connectionType"));
        assertEquals("Home", info.getString("ssid"));
        assertFalse(info.getBoolean("isHomeNetwork"));
    }

    @Test
    public void networkReportsWifiErrors() throws Exception {
        // This anonymous WifiInfo returns empty SSID and BSSID with address 0.0.0.0. getSsid then
        // takes its error path while getIpAddress still reports the address.
        connectWifi(new WifiInfo() {
            @Override
            public String getSSID() {
                return "";
            }

            @Override
            public String getBSSID() {
                return "";
            }
        }, "0.0.0.0");
        AppHost.Result result = call("network", "[\"getSsid\"]");
        assertEquals(PluginResult.Status.ERROR, result.status());
        assertEquals("\"SSID is empty\"", result.message());
        assertEquals("\"0.0.0.0\"", call("network", "[\"getIpAddress\"]").message());

        // With Wi-Fi switched off, getSsid answers with a different error message.
        wifi.setWifiEnabled(false);
        assertEquals("\"Wifi is disabled\"", call("network", "[\"getSsid\"]").message());
    }

    @Test
    public void networkKnowsTheHomeNetworkAndReportsChanges() throws Exception {
        connectWifi("Home", "192.168.1.20");
        // No home network is set at first. After setHomeNetwork("Home") the current SSID matches,
        // another name makes it false again, and overrideHomeNetwork(true) forces true whatever
        // the SSID.
        assertEquals("false", call("network", "[\"isHomeNetwork\"]").message());
        assertEquals(PluginResult.Status.OK, call("network", "[\"setHomeNetwork\",\"Home\"]").status());
        assertEquals("true", call("network", "[\"isHomeNetwork\"]").message());
        call("network", "[\"setHomeNetwork\",\"Office\"]");
        assertEquals("false", call("network", "[\"isHomeNetwork\"]").message());
        call("network", "[\"overrideHomeNetwork\",true]");
        assertEquals("true", call("network", "[\"isHomeNetwork\"]").message());

        // call returns without waiting, so the listener's kept callback can deliver later events
        // through next.
        host.call("CorePlugin", "network", "[\"addNetworkChangeListener\"]");
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Switching the active network to mobile and broadcasting CONNECTIVITY_ACTION should
        // produce one event, which next waits up to 6 s for.
        host.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.Result event = host.next(6000);
        assertNotNull(event);
        // The keep-callback flag keeps the listener registered for further events.
        assertTrue(event.result.getKeepCallback());
        JSONObject state = new JSONObject(event.message());
        assertEquals("cellular", state.getString("connectionType"));
        // The override set earlier does not make the cellular connection count as home.
        assertFalse(state.getBoolean("isHomeNetwork"));
        call("network", "[\"overrideHomeNetwork\",true]");
        // Changing the override alone sends no event within 100 ms.
        assertNull(host.next(100));
    }

    @Test
    public void widgetSetsTheStatusBarAndPicks() throws Exception {
        assertEquals(true, data("widget", "setStatusBarTransparent", ",true"));
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);

        String picker = "[\"showPicker\",{\"title\":\"Room\",\"selectedValue\":\"b\","
                + "\"items\":[{\"text\":\"A\",\"value\":\"a\"},{\"text\":\"B\",\"value\":\"b\"}]}]";
        // The picker preselects "b" out of two items; next(100) gives the dialog a moment to show
        // before the latest AlertDialog is fetched.
        host.call("CorePlugin", "widget", picker);
        host.next(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Clicking item 0 returns its value "a" as data, not the preselected "b".
        shadowOf(dialog).clickOnItem(0);
        assertEquals("a", new JSONObject(host.next(1000).message()).getString("data"));

        host.call("CorePlugin", "widget", picker);
        host.next(100);
        // Cancelling the dialog instead reports ERROR with the message "Cancel".
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        AppHost.Result cancel = host.next(1000);
        assertEquals(PluginResult.Status.ERROR, cancel.status());
        assertEquals("\"Cancel\"", cancel.message());
    }

    @Test
    public void mediaPlaysAVideoAndMiscAnswersTheVersion() throws Exception {
        // A URL starts an ACTION_VIEW intent typed video/mp4. An empty URL returns false and
        // starts nothing.
        assertEquals(true, data("media", "playVideoUrl", ",\"http://127.0.0.1/clip.mp4\""));
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("video/mp4", intent.getType());
        assertEquals(false, data("media", "playVideoUrl", ",\"\""));
        assertEquals(null, shadowOf(host.activity).getNextStartedActivity());
        // With checkActivities on, Robolectric refuses intents no activity resolves, so the same
        // URL now yields false.
        shadowOf(host.activity.getApplication()).checkActivities(true);
        assertEquals(false, data("media", "playVideoUrl", ",\"http://127.0.0.1/clip.mp4\""));

        // The version name comes back as a string and the version code as an integer.
        assertEquals("2.6.2", data("misc", "getVersionNumber", ""));
        assertEquals(21020978, data("misc", "getVersionCode", ""));
    }

    @Test
    public void unknownAreaIsAnInvalidAction() throws Exception {
        // An action that names none of the plugin's areas is answered with INVALID_ACTION.
        assertEquals(PluginResult.Status.INVALID_ACTION, call("formatter", "[\"format\"]").status());
    }
}
