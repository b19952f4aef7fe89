/*
 * Turns JSON text into model objects: discovery responses from the bridge endpoint into NukiBridge
 * lists, and a bridge's device list into NukiDevice lists. Both methods build the whole list or
 * fail. Any JSON error or missing field becomes a ConnectorException carrying the parser's
 * message. An empty array gives an empty list.
 */
package de.jallator.plugin.nativeconnector.nuki;

import de.jallator.plugin.nativeconnector.common.ConnectorException;
import de.jallator.plugin.nativeconnector.nuki.models.NukiBridge;
import de.jallator.plugin.nativeconnector.nuki.models.NukiDevice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

    /**
     * Expects {"bridges":[{...}]}, where every entry needs bridgeId, ip, port and dateUpdated.
     * getJSONArray throws when "bridges" is absent, so such a response fails instead of returning
     * an empty list.
     */
    public static List<NukiBridge> parseBridges(String jsonString) throws ConnectorException {
        List<NukiBridge> bridges = new ArrayList<>();
        try {
            JSONObject object = new JSONObject(jsonString);
            JSONArray bridgeArray = object.getJSONArray("bridges");
            if(bridgeArray != null && bridgeArray.length() > 0) {
                for(int i = 0 ; i < bridgeArray.length(); i++) {
                    JSONObject bridgeObj = bridgeArray.getJSONObject(i);
                    if(bridgeObj != null) {
                        int bridgeId = bridgeObj.getInt("bridgeId");
                        String ip = bridgeObj.getString("ip");
                        int port = bridgeObj.getInt("port");
                        // Kept as the raw string; no date parsing happens here.
                        String dateUpdated = bridgeObj.getString("dateUpdated");

                        NukiBridge bridge = new NukiBridge();
                        bridge.setBridgeId(bridgeId);
                        bridge.setIp(ip);
                        bridge.setPort(port);
                        bridge.setDateUpdated(dateUpdated);

                        bridges.add(bridge);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ConnectorException(e.getMessage());
        }
        catch (Exception e) {
            throw new ConnectorException(e.getMessage());
        }
        return bridges;
    }

    /**
     * Expects a top-level array, for example [{"nukiId":1,"name":"Door","lastKnownState":{...}}],
     * which gives one NukiDevice with nukiId 1. The state, stateName, batteryCritical and
     * timestamp values are copied from lastKnownState.
     */
    public static List<NukiDevice> parseDevices(String jsonString) throws ConnectorException {
        List<NukiDevice> devices = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(jsonString);
            if(array != null && array.length() > 0) {
                for(int i = 0 ; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    if(obj != null) {
                        int nukiId = obj.getInt("nukiId");
                        String name = obj.getString("name");

                        // A device without lastKnownState, or with any field missing from it,
                        // makes the whole call fail.
                        JSONObject stateObj = obj.getJSONObject("lastKnownState");
                        int state = stateObj.getInt("state");
                        String stateName = stateObj.getString("stateName");
                        boolean batteryCritical = stateObj.getBoolean("batteryCritical");
                        String timestamp = stateObj.getString("timestamp");

                        NukiDevice device = new NukiDevice();
                        device.setNukiId(nukiId);
                        device.setName(name);
                        device.setState(state);
                        device.setStateName(stateName);
                        device.setBatteryCritical(batteryCritical);
                        device.setTimestamp(timestamp);

                        devices.add(device);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ConnectorException(e.getMessage());
        }
        catch (Exception e) {
            throw new ConnectorException(e.getMessage());
        }
        return devices;
    }
}
