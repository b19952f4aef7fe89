/*
 * Drives NestConnector through the plugin host against a NestServiceStandIn created with
 * "token-1". The test runs from a search with that token, through activation and a state read, to
 * a streamed state change and token revocation. Each connector result and event is checked against
 * values the service holds. The service is stopped in a finally block, so a failed assertion does
 * not leave it running.
 */
package de.jallator.plugin.nativeconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.jallator.stubs.nest.NestServiceStandIn;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NestConnector against the Nest stand-in, reached as developer-api.nest.com (stubs/peers/hosts). */
@RunWith(RobolectricTestRunner.class)
public class NestConnectorTest {

    @Test
    public void listsAlarmsAndFollowsTheirStream() throws Exception {
        NestServiceStandIn nest = new NestServiceStandIn("token-1");
        try {
            ConnectorHost connector = new ConnectorHost("NestConnector");
            JSONArray devices = connector.call("customSearch", new JSONArray().put("token-1")).getJSONArray("devices");
            assertEquals(1, devices.length());
            JSONObject alarm = devices.getJSONObject(0);
            String dosId = alarm.getString("dosId");
            assertEquals("Nest Protect", alarm.getString("name"));
            assertEquals(NestServiceStandIn.ALARM_ID, alarm.getJSONObject("miscDescription").getString("smokeDetectorId"));

            assertTrue(connector.call("activateForDos", new JSONArray().put("token-1").put(dosId)).getBoolean("success"));
            JSONObject state = connector.call("getState", new JSONArray().put(NestServiceStandIn.ALARM_ID)).getJSONObject("device");
            assertEquals("ok", state.getString("smokeAlarmState"));

            // The first state event is read and dropped, so the one read next comes after
            // setSmokeAlarmState and must carry "emergency".
            connector.event("state", null, 10000);
            nest.setSmokeAlarmState("emergency");
            JSONObject event = connector.event("state", null, 10000);
            assertEquals("emergency", event.getJSONArray("devices").getJSONObject(0).getString("smokeAlarmState"));

            nest.revokeToken();
            connector.event("permissionRevoked", null, 10000);
            assertTrue(connector.call("deactivateForDos", new JSONArray().put(dosId)).getBoolean("success"));
            // After revocation, a search with a token the service was not created with must end
            // with ERROR status instead of a device list.
            connector.call("customSearch", new JSONArray().put("token-2"), PluginResult.Status.ERROR);
        } finally {
            nest.stop();
        }
    }
}
