/*
 * Tests TradfriConnector against a TradfriGatewayStandIn listening on port 15684 with a pre-shared
 * key. activateLight is the shared setup: it activates the gateway, searches its two lights,
 * activates the first and waits for it to become reachable, then returns its dosId. Light actions
 * are checked by reading the gateway's stored values under its numeric keys. Gateway-side changes
 * are checked through the connector's events. Teardown waits for the connector's reset to answer
 * before the gateway stops.
 */
package de.jallator.plugin.nativeconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.jallator.stubs.tradfri.TradfriGatewayStandIn;

import de.jallator.appv2.AppHost;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TradfriConnector against the gateway stand-in, CoAP over DTLS-PSK on 127.0.0.1:15684. */
@RunWith(RobolectricTestRunner.class)
public class TradfriConnectorTest {

    private TradfriGatewayStandIn gateway;
    private ConnectorHost tradfri;

    @Before
    public void start() throws Exception {
        gateway = new TradfriGatewayStandIn(15684, "secret-key");
        tradfri = new ConnectorHost("TradfriConnector");
    }

    @After
    public void stop() throws Exception {
        // next waits up to 30 s on the reset's callback id, so the gateway stays up until the
        // reset has answered or the wait has run out.
        tradfri.host.next(30000, tradfri.host.call("NativeConnectorPlugin", "reset", "[\"TradfriConnector\"]"));
        gateway.stop();
    }

    private JSONObject gatewayDos(String serial, String location, String psk) throws Exception {
        return new JSONObject().put("dosId", "gateway_" + serial).put("location", location)
                .put("miscDescription", new JSONObject().put("type", "gateway").put("psk", psk).put("serial", serial));
    }

    /** Activates the gateway and its first light; the light's dosId. */
    private String activateLight() throws Exception {
        JSONObject activated = tradfri.call("activateForDos", gatewayDos("GW1", "127.0.0.1:15684", "secret-key"));
        assertTrue(activated.getBoolean("reachability"));
        JSONArray lights = tradfri.call("customSearch", null).getJSONArray("devices");
        assertEquals(2, lights.length());
        JSONObject light = lights.getJSONObject(0);
        // The first light's location is a path on the gateway, and 65537 in that path is the id
        // used later with getLight.
        assertEquals("/15001/65537", light.getString("location"));
        assertTrue(tradfri.call("activateForDos", light).getBoolean("success"));
        String dosId = light.getString("dosId");
        assertTrue(tradfri.event("reachability", dosId, 10000).getBoolean("reachability"));
        return dosId;
    }

    @Test
    public void activatesTheGatewayAndSearchesItsLights() throws Exception {
        String dosId = activateLight();
        assertFalse(tradfri.call("getState", new JSONArray().put(dosId)).getBoolean("state"));
        // Deactivation is given only the dosId and a miscDescription of type light; after it,
        // getState for that light must fail.
        tradfri.call("deactivateForDos", new JSONObject().put("dosId", dosId).put("miscDescription", new JSONObject().put("type", "light")));
        assertEquals(PluginResult.Status.ERROR, tradfri.call("getState", new JSONArray().put(dosId), PluginResult.Status.ERROR).status());
    }

    @Test
    public void runsLightActionsAndFollowsTheGateway() throws Exception {
        String dosId = activateLight();
        tradfri.runAction(dosId, "setState", true);
        tradfri.event("state", dosId, "state", true);
        assertEquals(1, gateway.getLight(65537).values().getInt("5850"));
        assertTrue(tradfri.runAction(dosId, "getState").getBoolean("state"));

        // Brightness 0.5 is stored as 127, and the HSV value 0.6 below is stored as 152. Both fit
        // scaling by 254 and rounding down, which a factor of 255 would not (0.6 × 255 = 153).
        tradfri.runAction(dosId, "setBrightness", 0.5);
        assertEquals(127, gateway.getLight(65537).values().getInt("5851"));
        tradfri.event("state", dosId, "brightness", 0.5);
        assertEquals(0.5, tradfri.runAction(dosId, "getBrightness").getDouble("brightness"), 0.001);

        // The value under "5709" is kept so that the test can show the colour actions moved it.
        int x = gateway.getLight(65537).values().getInt("5709");
        tradfri.runAction(dosId, "setHue", 0.6);
        tradfri.runAction(dosId, "setSaturation", 0.8);
        tradfri.runAction(dosId, "setHsv", 0.3, 0.9, 0.6);
        assertEquals(152, gateway.getLight(65537).values().getInt("5851"));
        assertTrue(x != gateway.getLight(65537).values().getInt("5709"));

        tradfri.runAction(dosId, "setColorTemperature", 0.5);
        assertEquals(0.5, tradfri.runAction(dosId, "getColorTemperature").getDouble("colorTemperature"), 0.1);

        // A change made on the gateway side must reach the connector as a state event with state
        // false, with no action from the test.
        gateway.getLight(65537).change(new JSONObject().put("5850", 0));
        tradfri.event("state", dosId, "state", false);
        assertEquals(102, new JSONObject(tradfri.call("runAction", new JSONArray().put(dosId).put("blink"),
                PluginResult.Status.ERROR).message()).getInt("code"));
    }

    @Test
    public void reconnectsAndReportsGatewaysThatDoNotAnswer() throws Exception {
        String dosId = activateLight();
        // After a network change, the light must become reachable again within 20 s and still be
        // able to switch.
        AppHost.Result changed = tradfri.host.callAndWait("NativeConnectorPlugin", "onNetworkChange", "[\"TradfriConnector\",\"wifi\"]");
        assertEquals(PluginResult.Status.OK, changed.status());
        assertTrue(tradfri.event("reachability", dosId, 20000).getBoolean("reachability"));
        tradfri.runAction(dosId, "setState", true);
        tradfri.event("state", dosId, "state", true);

        // A wrong key and a wrong port must each give an activation result with reachability
        // false.
        assertFalse(tradfri.call("activateForDos", gatewayDos("GW2", "127.0.0.1:15684", "wrong-key")).getBoolean("reachability"));
        assertFalse(tradfri.call("activateForDos", gatewayDos("GW3", "127.0.0.1:15685", "secret-key")).getBoolean("reachability"));
    }
}
