package de.jallator.plugin.nativeconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import de.jallator.plugin.nativeconnector.common.server.NetworkInfo;
import de.jallator.stubs.nuki.NukiBridgeStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** NukiConnector against the bridge stand-in and its discovery service (factory.nuki.io, stubs/peers/hosts). */
@RunWith(RobolectricTestRunner.class)
public class NukiConnectorTest {

    private NukiBridgeStandIn bridge;
    private ConnectorHost nuki;

    @Before
    public void start() throws Exception {
        // Port 0 leaves the choice of port to the bridge; the test reads it back through getPort
        // when it checks the discovered location.
        bridge = new NukiBridgeStandIn(0, "t0k3n");
        bridge.startDiscovery();
        nuki = new ConnectorHost("NukiConnector");
        // the bridge calls back at the phone's Wi-Fi address
        WifiManager wifi = (WifiManager) nuki.host.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
    }

    @After
    public void stop() throws Exception {
        nuki.host.call("NativeConnectorPlugin", "reset", "[\"NukiConnector\"]");
        bridge.stop();
    }

    @Test
    public void findsTheBridgeAndWorksItsLocks() throws Exception {
        JSONArray found = nuki.call("customSearch", null).getJSONArray("devices");
        assertEquals(1, found.length());
        JSONObject bridgeDos = found.getJSONObject(0);
        assertEquals("http://127.0.0.1:" + bridge.getPort(), bridgeDos.getString("location"));

        // The bridge was created with "t0k3n", so that token is put into the bridge's description
        // before activation.
        bridgeDos.getJSONObject("miscDescription").put("token", "t0k3n");
        JSONObject activated = nuki.call("activateForDos", bridgeDos);
        assertTrue(activated.getBoolean("success"));
        assertTrue(activated.getBoolean("reachability"));

        JSONArray devices = nuki.call("customSearch", null).getJSONArray("devices");
        assertEquals(3, devices.length());
        JSONObject lockDos = devices.getJSONObject(1);
        assertEquals("nuki_lock_11", lockDos.getString("dosId"));
        assertTrue(nuki.call("activateForDos", lockDos).getBoolean("success"));

        // Action value 2 is recorded by the bridge as lock state 3. The later bridge-side
        // turnLock(11, 3) is read back through getState as 2, so the connector and the bridge use
        // different numbers for the same state.
        nuki.runAction("nuki_lock_11", "setState", 2);
        assertEquals(3, bridge.getLockState(11));
        nuki.event("state", "nuki_lock_11", "stateName", "unlocked");
        assertEquals(2, nuki.runAction("nuki_lock_11", "getState").getInt("state"));

        nuki.runAction("nuki_lock_11", "setState", 1);
        assertEquals(1, bridge.getLockState(11));
        nuki.event("state", "nuki_lock_11", "stateName", "locked");
        bridge.turnLock(11, 3);
        nuki.event("state", "nuki_lock_11", "stateName", "unlocked");
        JSONObject state = nuki.call("getState", new JSONArray().put("nuki_lock_11"));
        assertEquals(2, state.getInt("state"));

        // a callback's Content-Length counts bytes, also of a non-ASCII state name
        HttpURLConnection callback = (HttpURLConnection) new URL("http://127.0.0.1:" + NetworkInfo.SERVER_DEFAULT_PORT + "/nuki").openConnection();
        callback.setDoOutput(true);
        callback.setReadTimeout(5000);
        try (OutputStream out = callback.getOutputStream()) {
            // The ö in "geöffnet" takes two bytes in UTF-8, so the body's byte length is one more
            // than its character count. The 200 response and the event that follows show that the
            // whole body was read.
            out.write("{\"nukiId\":11,\"state\":3,\"stateName\":\"geöffnet\",\"batteryCritical\":false}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, callback.getResponseCode());
        nuki.event("state", "nuki_lock_11", "stateName", "geöffnet");

        nuki.call("deactivateForDos", lockDos);
        // Once the lock is deactivated, getState for it must fail with code 200.
        assertEquals(200, new JSONObject(nuki.call("getState", new JSONArray().put("nuki_lock_11"),
                org.apache.cordova.PluginResult.Status.ERROR).message()).getInt("code"));
    }
}
