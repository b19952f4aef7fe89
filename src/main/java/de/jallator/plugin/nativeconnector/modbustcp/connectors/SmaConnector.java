/*
 * Connector for SMA inverters, held as one shared instance. It registers every activated device as
 * an SmaInverterPV, offers a fixed search result and maps action names to the inverter's getters
 * and setters.
 */
package de.jallator.plugin.nativeconnector.modbustcp.connectors;

import de.jallator.plugin.nativeconnector.common.ConnectorException;
import de.jallator.plugin.nativeconnector.modbustcp.ModbusClient;
import de.jallator.plugin.nativeconnector.modbustcp.devices.Device;
import de.jallator.plugin.nativeconnector.modbustcp.devices.SmaInverterPV;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmaConnector extends ModbusTcpConnector {
    private SmaConnector() {
        // singleton
    }

    /**
     * The holder class is initialised on the first call, so the instance is created lazily and
     * only once, as class initialisation guarantees.
     */
    public static SmaConnector getInstance() {
        return LazyHolder.INSTANCE;
    }

    @Override
    protected Device addNewDevice(ModbusClient client, JSONObject dosInfo) throws JSONException {
        // getString throws JSONException when dosId is missing; activateForDos catches it and
        // reports success false.
        String dosId = dosInfo.getString("dosId");
        if (dosInfo.has("miscDescription")) {
            JSONObject miscDescription = dosInfo.getJSONObject("miscDescription");

            if (miscDescription.has("type")) {
                miscDescription.getString("type");
            }
        }

        // Every device in this connector's map is an SmaInverterPV, which the cast in
        // runDeviceAction relies on. put replaces any earlier entry with the same dosId.
        Device device = new SmaInverterPV(dosId, client, this);
        mDevices.put(dosId, device);
        return device;
    }

    @Override
    protected JSONObject createDeviceDos(JSONArray args) throws JSONException {
        // Fixed descriptor, which customSearch returns as the single entry of "devices", with an
        // empty miscDescription.
        JSONObject device = new JSONObject();
        JSONObject miscDes = new JSONObject();

        device.put("dosId", "SmaTcpConnector");
        device.put("connector", "SmaDeviceConnector");
        device.put("serviceType", "smaTcp");
        device.put("name", "SMA Inverter");
        device.put("userName", "SMA Inverter");

        device.put("miscDescription", miscDes);
        return device;
    }

    @Override
    protected JSONObject runDeviceAction(Device device, String action, JSONArray args) throws JSONException, ConnectorException {
        JSONObject result = null;
        // Getters return an object with one key named after the value, and setters take an int
        // from args[2][2] and return null. For example, ["inv1", "setActivePower", 500] calls
        // setActivePower(500).
        SmaInverterPV pvDevice = (SmaInverterPV) device;

        switch (action) {
            case "getOperationState":
                result = new JSONObject();
                result.put("operationState", pvDevice.getOperationState());
                break;
            case "setOperationState":
                pvDevice.setOperationState(args.getJSONArray(2).getInt(2));
                break;
            case "getActivePower":
                result = new JSONObject();
                result.put("activePower", pvDevice.getActivePower());
                break;
            case "setActivePower":
                pvDevice.setActivePower(args.getJSONArray(2).getInt(2));
                break;
            case "getEnergyToday":
                result = new JSONObject();
                result.put("energyToday", pvDevice.getEnergyToday());
                break;
            case "setEnergyToday":
                pvDevice.setEnergyToday(args.getJSONArray(2).getInt(2));
                break;
            case "getEnergyTotal":
                result = new JSONObject();
                result.put("energyTotal", pvDevice.getEnergyTotal());
                break;
            case "setEnergyTotal":
                pvDevice.setEnergyTotal(args.getJSONArray(2).getInt(2));
                break;
            default:
                // Code 102 marks an action name outside this list and is thrown back through
                // runAction to its caller.
                throw new ConnectorException(102, "Unsupported action: " + action);
        }

        return result;
    }

    private static class LazyHolder {
        private static final SmaConnector INSTANCE = new SmaConnector();
    }

}
