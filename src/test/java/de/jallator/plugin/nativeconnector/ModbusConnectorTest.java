/*
 * Reads an SMA inverter and a Varta battery through NativeConnectorPlugin from a local Modbus TCP
 * server on port 15020, then checks that the battery reports lost reachability once the server
 * stops. Values fill in only as the connector reads registers, so value() polls a getter and calls
 * update between tries. The Varta values after operationState are read directly, once that poll
 * has returned.
 */
package de.jallator.plugin.nativeconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.jallator.stubs.modbus.ModbusServerStandIn;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SmaDeviceConnector and VartaDeviceConnector against the Modbus TCP stand-in on 127.0.0.1:15020. */
@RunWith(RobolectricTestRunner.class)
public class ModbusConnectorTest {

    /** Asks for the value until the device has read it (each update reads one more register block). */
    private static long value(ConnectorHost connector, String dosId, String name) throws Exception {
        // Loops until a non-zero value or 15 s. After the deadline it returns whatever was read,
        // even 0, so the caller's assertEquals shows the mismatch.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Builds the getter from the field name: activePower becomes getActivePower, and the
            // reply holds activePower.
            long value = connector.runAction(dosId, "get" + name.substring(0, 1).toUpperCase() + name.substring(1)).getLong(name);
            if (value != 0 || System.currentTimeMillis() > end) {
                return value;
            }
            // update triggers another read, and the 200 ms pause gives it time before the next
            // try.
            connector.call("update", null);
            Thread.sleep(200);
        }
    }

    @Test
    public void readsTheInverterAndTheBattery() throws Exception {
        ModbusServerStandIn modbus = new ModbusServerStandIn(15020);
        try {
            ConnectorHost sma = new ConnectorHost("SmaDeviceConnector");
            // a reset before any activation is answered
            assertEquals(PluginResult.Status.OK, sma.host.callAndWait("NativeConnectorPlugin", "reset", "[\"SmaDeviceConnector\"]").status());
            assertEquals("SmaTcpConnector", sma.call("customSearch", null).getJSONArray("devices").getJSONObject(0).getString("dosId"));
            // The location is host:port of the Modbus server.
            assertTrue(sma.call("activateForDos", new JSONObject().put("dosId", "sma1").put("location", "127.0.0.1:15020")).getBoolean("success"));
            assertEquals(1500, value(sma, "sma1", "activePower"));
            assertEquals(4200, value(sma, "sma1", "energyToday"));
            assertEquals(1234567, value(sma, "sma1", "energyTotal"));
            assertEquals(307, value(sma, "sma1", "operationState"));

            ConnectorHost varta = new ConnectorHost("VartaDeviceConnector");
            assertEquals("VartaTcpConnector", varta.call("customSearch", null).getJSONArray("devices").getJSONObject(0).getString("dosId"));
            assertTrue(varta.call("activateForDos", new JSONObject().put("dosId", "varta1").put("location", "127.0.0.1:15020")).getBoolean("success"));
            assertEquals(5, value(varta, "varta1", "operationState"));
            // The expected -800 shows that signed values come through with their sign.
            assertEquals(-800, varta.runAction("varta1", "getActivePower").getLong("activePower"));
            assertEquals(900, varta.runAction("varta1", "getApparentPower").getLong("apparentPower"));
            assertEquals(76, varta.runAction("varta1", "getSoc").getLong("soc"));
            assertEquals(123456, varta.runAction("varta1", "getEnergy").getLong("energy"));

            // Stopping the server must make the connector send a reachability event with false for
            // varta1 within 10 s; the finally block stops it again in case an earlier step failed.
            modbus.stop();
            varta.event("reachability", "varta1", "reachability", false);
        } finally {
            modbus.stop();
        }
    }
}
