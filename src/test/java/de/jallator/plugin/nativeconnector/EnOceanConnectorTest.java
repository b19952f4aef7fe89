package de.jallator.plugin.nativeconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.jallator.stubs.enocean.EnOceanGatewayStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;

/** EnOceanConnector against the gateway stand-in on 127.0.0.3:8080. */
@RunWith(RobolectricTestRunner.class)
public class EnOceanConnectorTest {

    /**
     * Describes a gateway as activateForDos takes it: dosId prefixed enocean_, the address as
     * location, and the credentials Base64-encoded as for a basic-auth header.
     */
    private static JSONObject gatewayDos(String location, String serial) throws Exception {
        return new JSONObject().put("dosId", "enocean_" + serial).put("location", location)
                .put("miscDescription", new JSONObject().put("type", "gateway").put("serialNumber", serial)
                        .put("basicAuth", Base64.getEncoder().encodeToString("admin:secret".getBytes("UTF-8"))));
    }

    @Test
    public void switchesActorsAndHearsSensors() throws Exception {
        EnOceanGatewayStandIn gateway = new EnOceanGatewayStandIn("127.0.0.3", "admin", "secret");
        try {
            ConnectorHost enocean = new ConnectorHost("EnOceanDeviceConnector");
            JSONObject activated = enocean.call("activateForDos", gatewayDos("127.0.0.3", "GW-A"));
            assertTrue(activated.getBoolean("reachability"));

            // customSearch with null data lists the four devices the gateway knows, and the first
            // is a SwitchActor.
            JSONArray devices = enocean.call("customSearch", null).getJSONArray("devices");
            assertEquals(4, devices.length());
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                // the app names the device by its id for activation
                device.getJSONObject("miscDescription").put("deviceId", device.getString("dosId"));
                assertTrue(enocean.call("activateForDos", device).getBoolean("success"));
            }
            assertEquals("SwitchActor", devices.getJSONObject(0).getJSONObject("miscDescription").getString("type"));

            // runAction takes the device id, the action and its values; true shows up on the
            // gateway as "on" and as a state event.
            enocean.runAction(EnOceanGatewayStandIn.SWITCH, "setState", true);
            assertEquals("on", gateway.getState(EnOceanGatewayStandIn.SWITCH, "switch"));
            enocean.event("state", EnOceanGatewayStandIn.SWITCH, "state", true);
            assertTrue(enocean.runAction(EnOceanGatewayStandIn.SWITCH, "getState").getBoolean("state"));

            gateway.telegram(EnOceanGatewayStandIn.CONTACT, "contact", "open");
            enocean.event("state", EnOceanGatewayStandIn.CONTACT, "state", true);
            gateway.telegram(EnOceanGatewayStandIn.HANDLE, "handle", "up");
            enocean.event("state", EnOceanGatewayStandIn.HANDLE, "state", true);

            // getState on the CONTACT sensor is expected to fail with code 201, and on an unknown
            // device id with code 200.
            assertEquals(201, new JSONObject(enocean.call("runAction", new JSONArray().put(EnOceanGatewayStandIn.CONTACT).put("getState"),
                    org.apache.cordova.PluginResult.Status.ERROR).message()).getInt("code"));
            assertEquals(200, new JSONObject(enocean.call("runAction", new JSONArray().put("nothing").put("getState"),
                    org.apache.cordova.PluginResult.Status.ERROR).message()).getInt("code"));
            assertFalse(enocean.call("activateForDos", gatewayDos("127.0.0.5", "GW-B")).getBoolean("reachability"));

            // the gateway restarts; the app opens its telegram stream again
            gateway.stop();
            // A new gateway on the same address with the same credentials plays the restart.
            gateway = new EnOceanGatewayStandIn("127.0.0.3", "admin", "secret");
            JSONObject rocker = null;
            // Sends the rocker telegram up to 25 times, waiting 1 s each, because the connector
            // may not have reopened its stream yet; an AssertionError from event only means
            // nothing arrived.
            for (int i = 0; i < 25 && rocker == null; i++) {
                gateway.telegram(EnOceanGatewayStandIn.ROCKER, "buttonA0", "pressed");
                try {
                    rocker = enocean.event("state", EnOceanGatewayStandIn.ROCKER, 1000);
                } catch (AssertionError notYet) {
                    // the stream is not open yet
                }
            }
            assertTrue(rocker.getJSONArray("state").getBoolean(0));
        } finally {
            gateway.stop();
        }
    }
}
