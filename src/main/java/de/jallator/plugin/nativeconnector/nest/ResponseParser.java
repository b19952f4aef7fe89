/*
 * Turns the alarms object of an API response, which maps device ids to device objects, into
 * SmokeAlarmDevice models or a plain JSONArray. parseDevices walks every key and hands each value
 * to parseDevice, while parseDevicesAsArray walks the same keys but keeps the raw objects. Each
 * method turns any parse failure into ConnectorException, so callers see one exception type for
 * malformed input.
 */
package de.jallator.plugin.nativeconnector.nest;

import de.jallator.plugin.nativeconnector.common.ConnectorException;
import de.jallator.plugin.nativeconnector.nest.model.SmokeAlarmDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ResponseParser {

    /**
     * One device missing a required field aborts the whole list; the order follows the
     * JSONObject's key iteration.
     */
    public static List<SmokeAlarmDevice> parseDevices(JSONObject smokeAlarmsObject) throws ConnectorException {
        List<SmokeAlarmDevice> devices = new ArrayList<>();
        try {
            Iterator<String> iter = smokeAlarmsObject.keys();
            while (iter.hasNext()) {
                String deviceId = iter.next();
                JSONObject smokeDevice = smokeAlarmsObject.getJSONObject(deviceId);

                // A value under any key that is not a JSON object throws here and ends the walk.
                devices.add(parseDevice(smokeDevice));
            }

            return devices;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ConnectorException(e.getMessage());
        } catch (Exception e) {
            throw new ConnectorException(e.getMessage());
        }
    }

    /**
     * Copies sixteen fields; each get call throws on a missing key, so a partial device is never
     * returned and the result is never null.
     */
    public static SmokeAlarmDevice parseDevice(JSONObject smokeDevice) throws ConnectorException {
        try {
            SmokeAlarmDevice device = new SmokeAlarmDevice();
            device.setDeviceId(smokeDevice.getString("device_id"));
            device.setLocale(smokeDevice.getString("locale"));
            device.setSoftwareVersion(smokeDevice.getString("software_version"));
            device.setStructureId(smokeDevice.getString("structure_id"));
            device.setName(smokeDevice.getString("name"));
            device.setLongName(smokeDevice.getString("name_long"));
            device.setLastConnection(smokeDevice.getString("last_connection"));
            device.setOnline(smokeDevice.getBoolean("is_online"));
            device.setBatteryHealth(smokeDevice.getString("battery_health"));
            device.setCoAlarmState(smokeDevice.getString("co_alarm_state"));
            device.setSmokeAlarmState(smokeDevice.getString("smoke_alarm_state"));
            device.setManualTestActive(smokeDevice.getBoolean("is_manual_test_active"));
            device.setLastManualTestTime(smokeDevice.getString("last_manual_test_time"));
            device.setUiColorState(smokeDevice.getString("ui_color_state"));
            device.setWhereId(smokeDevice.getString("where_id"));
            device.setWhereName(smokeDevice.getString("where_name"));

            return device;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ConnectorException(e.getMessage());
        } catch (Exception e) {
            throw new ConnectorException(e.getMessage());
        }
    }

    /**
     * Key names are dropped and nothing is checked, so device objects missing fields pass through
     * unchanged, unlike parseDevices.
     */
    public static JSONArray parseDevicesAsArray(JSONObject smokeAlarmsObject) throws ConnectorException {
        JSONArray array = new JSONArray();
        try {
            Iterator<String> iter = smokeAlarmsObject.keys();
            while (iter.hasNext()) {
                String deviceId = iter.next();
                JSONObject smokeDevice = smokeAlarmsObject.getJSONObject(deviceId);

                array.put(smokeDevice);
            }

            return array;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ConnectorException(e.getMessage());
        } catch (Exception e) {
            throw new ConnectorException(e.getMessage());
        }
    }
}
