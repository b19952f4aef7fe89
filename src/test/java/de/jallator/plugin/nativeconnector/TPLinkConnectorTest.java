package de.jallator.plugin.nativeconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.jallator.stubs.tplink.TPLinkDeviceStandIn;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** TPLinkConnector against a plug stand-in on 127.0.0.1 and a bulb stand-in on 127.0.0.2 (search at 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class TPLinkConnectorTest {

    private TPLinkDeviceStandIn plug;
    private TPLinkDeviceStandIn bulb;
    private ConnectorHost tplink;

    @Before
    public void start() throws Exception {
        plug = new TPLinkDeviceStandIn("127.0.0.1", false);
        bulb = new TPLinkDeviceStandIn("127.0.0.2", true);
        tplink = new ConnectorHost("TPLinkConnector");
    }

    @After
    public void stop() throws Exception {
        tplink.host.call("NativeConnectorPlugin", "reset", "[\"TPLinkConnector\"]");
        plug.close();
        bulb.close();
    }

    private JSONObject dos(String dosId, String location, String type) throws Exception {
        return new JSONObject().put("dosId", dosId).put("location", location).put("miscDescription", new JSONObject().put("type", type));
    }

    @Test
    public void findsAndSwitchesPlugsAndBulbs() throws Exception {
        // The returned callback id is the second listener's channel. It is read after the search
        // to show that it gets an "open" event first and a "device" event next.
        String second = tplink.host.call("NativeConnectorPlugin", "addEventListener", "[\"TPLinkConnector\",\"listener-2\"]");
        tplink.call("customSearch", null);
        Map<String, JSONObject> found = new HashMap<>();
        // Devices are keyed by location, so a repeated event for the same device overwrites its
        // entry, and the loop runs until both addresses have been seen.
        while (found.size() < 2) {
            JSONObject device = tplink.event("device", null, 10000);
            found.put(device.getString("location"), device);
        }
        assertEquals("plug", found.get("127.0.0.1").getJSONObject("miscDescription").getString("type"));
        assertEquals("light", found.get("127.0.0.2").getJSONObject("miscDescription").getString("type"));
        assertEquals("open", new JSONObject(tplink.host.next(5000, second).message()).getString("type"));
        assertEquals("device", new JSONObject(tplink.host.next(5000, second).message()).getString("type"));

        assertTrue(tplink.call("activateForDos", dos("plug1", "127.0.0.1", "plug")).getBoolean("success"));
        assertTrue(tplink.call("activateForDos", dos("bulb1", "127.0.0.2", "light")).getBoolean("success"));

        tplink.runAction("plug1", "setState", true);
        tplink.event("state", "plug1", "state", true);
        assertEquals(1, plug.getState().getInt("relay_state"));
        assertTrue(tplink.runAction("plug1", "getState").getBoolean("state"));

        // Hue 0.5 reaches the bulb as 180 (0.5 × 360), saturation 1.0 as 100 and value 0.8 as
        // brightness 80. The bulb is polled for up to 5 s because no event is awaited for this
        // action.
        tplink.runAction("bulb1", "setHsv", 0.5, 1.0, 0.8);
        long end = System.currentTimeMillis() + 5000;
        while (bulb.getState().getInt("hue") != 180 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        JSONObject light = bulb.getState();
        assertEquals(180, light.getInt("hue"));
        assertEquals(100, light.getInt("saturation"));
        assertEquals(80, light.getInt("brightness"));

        tplink.runAction("bulb1", "setColorTemperature", 0.5);
        tplink.event("state", "bulb1", "colorTemperature", 0.5);
        // Colour temperature 0.5 reaches the bulb as color_temp 3100, and getState reports it back
        // as 0.5 within 0.01.
        assertEquals(3100, bulb.getState().getInt("color_temp"));
        assertEquals(0.5, tplink.call("getState", new org.json.JSONArray().put("bulb1")).getDouble("colorTemperature"), 0.01);
        tplink.call("update", null);
    }

    @Test
    public void reportsADeviceThatStopsAnswering() throws Exception {
        tplink.call("activateForDos", dos("plug2", "127.0.0.1", "plug"));
        tplink.runAction("plug2", "getState");
        plug.close();
        // With the plug's device closed, the connector must report the plug unreachable within 20
        // s.
        assertFalse(tplink.event("reachability", "plug2", 20000).getBoolean("reachability"));
    }

    @Test
    public void refusesUnknownConnectorsAndActions() throws Exception {
        tplink.call("activateForDos", dos("plug3", "127.0.0.1", "plug"));
        PluginResult.Status error = PluginResult.Status.ERROR;
        // An unknown action on a known device fails with code 102 and an unknown dosId with code
        // 200. An unknown connector name fails with the JSON string "Unknown connector".
        assertEquals(102, new JSONObject(tplink.call("runAction", new org.json.JSONArray().put("plug3").put("blink"), error).message()).getInt("code"));
        assertEquals(200, new JSONObject(tplink.call("runAction", new org.json.JSONArray().put("nothing").put("getState"), error).message()).getInt("code"));
        assertEquals("\"Unknown connector\"", tplink.host.callAndWait("NativeConnectorPlugin", "call", "[\"Foo\",\"update\",null]").message());
    }
}
