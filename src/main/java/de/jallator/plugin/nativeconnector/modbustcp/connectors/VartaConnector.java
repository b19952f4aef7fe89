/*
 * Connector for VARTA batteries, kept as one lazily created instance. Each activation registers a
 * VartaBattery, and search returns one fixed descriptor. Action names are dispatched to the
 * battery's getters and setters for operation state, active and apparent power, soc and energy.
 */
package de.jallator.plugin.nativeconnector.modbustcp.connectors;

import de.jallator.plugin.nativeconnector.common.ConnectorException;
import de.jallator.plugin.nativeconnector.modbustcp.ModbusClient;
import de.jallator.plugin.nativeconnector.modbustcp.devices.Device;
import de.jallator.plugin.nativeconnector.modbustcp.devices.VartaBattery;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VartaConnector extends ModbusTcpConnector {
    private VartaConnector() {
        // singleton
    }

    /**
     * Returns the instance built when LazyHolder is first touched, which class initialisation
     * guarantees happens once.
     */
    public static VartaConnector getInstance() {
        return LazyHolder.INSTANCE;
    }

    @Override
    protected Device addNewDevice(ModbusClient client, JSONObject dosInfo) throws JSONException {
        String dosId = dosInfo.getString("dosId");
        // The battery receives this connector, a DeviceStateChangeListener, and is stored under
        // dosId; an entry with the same id is replaced.
        Device device = new VartaBattery(dosId, client, this);
        mDevices.put(dosId, device);
        return device;
    }

    @Override
    protected JSONObject createDeviceDos(JSONArray args) throws JSONException {
        // Descriptor returned by customSearch, with miscDescription left as an empty object.
        JSONObject device = new JSONObject();
        JSONObject miscDes = new JSONObject();

        device.put("dosId", "VartaTcpConnector");
        device.put("connector", "VartaDeviceConnector");
        device.put("serviceType", "vartaTcp");
        device.put("name", "Varta Batterie");
        device.put("userName", "VARTA");

        device.put("miscDescription", miscDes);
        return device;
    }

    @Override
    protected JSONObject runDeviceAction(Device device, String action, JSONArray args) throws JSONException, ConnectorException {
        JSONObject result = null;
        // The cast holds because addNewDevice stores only VartaBattery instances in this
        // connector's own map.
        VartaBattery vartaDevice = (VartaBattery) device;

        switch (action) {
            case "getOperationState":
                result = new JSONObject();
                result.put("operationState", vartaDevice.getOperationState());
                break;
            case "setOperationState":
                // Set actions read the new value from the third element of args[2], after dosId
                // and action. A missing value, or one that cannot be read as an int, throws
                // JSONException.
                vartaDevice.setOperationState(args.getJSONArray(2).getInt(2));
                break;
            case "getActivePower":
                result = new JSONObject();
                result.put("activePower", vartaDevice.getActivePower());
                break;
            case "setActivePower":
                vartaDevice.setActivePower(args.getJSONArray(2).getInt(2));
                break;
            case "getApparentPower":
                result = new JSONObject();
                result.put("apparentPower", vartaDevice.getApparentPower());
                break;
            case "setApparentPower":
                vartaDevice.setApparentPower(args.getJSONArray(2).getInt(2));
                break;
            // For example, ["bat1", "getSoc"] yields {"soc": value}, while set actions return null
            // instead of an object.
            case "getSoc":
                result = new JSONObject();
                result.put("soc", vartaDevice.getSoc());
                break;
            case "setSoc":
                vartaDevice.setSoc(args.getJSONArray(2).getInt(2));
                break;
            case "getEnergy":
                result = new JSONObject();
                result.put("energy", vartaDevice.getEnergy());
                break;
            case "setEnergy":
                vartaDevice.setEnergy(args.getJSONArray(2).getInt(2));
                break;
            default:
                // Unknown names fail with code 102 rather than returning null.
                throw new ConnectorException(102, "Unsupported action: " + action);
        }

        return result;
    }

    private static class LazyHolder {
        private static final VartaConnector INSTANCE = new VartaConnector();
    }

}
