/*
 * Singleton Cordova connector that bridges plugin calls to EnOcean gateways and devices.
 * activateForDos registers gateways keyed by serial number and devices keyed by DOS id; a device
 * needs its gateway activated first. A single-thread scheduler starts 1 s after construction and,
 * with a 10 s delay between runs, reconnects every gateway and updates every device while holding
 * the inherited mConnectorLock. runAction handles switch actors only. Device state and
 * reachability changes come back through DeviceStateChangeListener and are forwarded as plugin
 * events.
 */
package de.jallator.plugin.nativeconnector.enocean;

import android.util.Log;

import de.jallator.plugin.nativeconnector.common.Connector;
import de.jallator.plugin.nativeconnector.common.ConnectorException;
import de.jallator.plugin.nativeconnector.common.DeviceStateChangeListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnOceanConnector extends Connector implements DeviceStateChangeListener {

    /**
     * Read only once, when the constructor schedules the worker, so changing it later has no
     * effect on timing.
     */
    private int updateIntervalInSeconds = 10;
    /**
     * Keyed by gateway serial number; these plain HashMaps are iterated by the worker while it
     * holds mConnectorLock.
     */
    private Map<String, Gateway> mGateways;
    /**
     * Keyed by DOS id, which is the id runAction looks up.
     */
    private Map<String, Device> mDevices;

    /**
     * Lazy holder idiom: the instance is created on the first getInstance call, and JVM class
     * initialization makes that happen once.
     */
    public static EnOceanConnector getInstance() {
        return EnOceanConnector.LazyHolder.INSTANCE;
    }

    private static class LazyHolder {
        private static final EnOceanConnector INSTANCE = new EnOceanConnector();
    }

    private EnOceanConnector() {
        super();
        mGateways = new HashMap<String, Gateway>();
        mDevices = new HashMap<String, Device>();

        // scheduleWithFixedDelay waits 10 s after each run finishes; an exception escaping a run
        // stops all later runs.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        scheduler.scheduleWithFixedDelay(new UpdateWorker(), 1, updateIntervalInSeconds, TimeUnit.SECONDS);
    }

    @Override
    public void reset(CallbackContext cbc) {

    }

    @Override
    protected JSONObject activateForDos(JSONArray arguments) throws JSONException, ConnectorException {
        JSONObject res = new JSONObject();
        // Element 2 of the arguments holds the DOS info; missing keys throw a JSONException to the
        // caller.
        JSONObject dosInfo = arguments.getJSONObject(2);
        String dosId = dosInfo.getString("dosId");
        JSONObject miscDescription = dosInfo.getJSONObject("miscDescription");

        // Type names are compared exactly and case-sensitively; an unrecognized type yields
        // success false.
        if(miscDescription.getString("type").equals("gateway")) {
            String baseUrl = dosInfo.getString("location");
            String gatewayId = miscDescription.getString("serialNumber");
            String basicAuth = miscDescription.getString("basicAuth");

            // A repeated serial number is rejected and the gateway already registered is kept.
            if(mGateways.containsKey(gatewayId)) {
                res.put("success", false);
            }
            else {
                try {
                    Gateway gateway = new Gateway("http://" + baseUrl + ":8080", gatewayId, basicAuth);
                    // The gateway is stored before the reachability check; if the check throws it
                    // is taken out again, so a retry can activate it.
                    mGateways.put(gatewayId, gateway);
                    // An unreachable gateway still counts as a successful activation; the flag is
                    // returned separately.
                    boolean reachability = gateway.checkReachability();
                    res.put("success", true);
                    res.put("reachability", reachability);
                } catch (Exception ex) {
                    mGateways.remove(gatewayId);
                    res.put("success", false);
                }
            }
        }
        else if(miscDescription.getString("type").equals("RockerSwitchSensor")) {
            // The gateway is looked up by the serial number stored under "gateway", so activation
            // order matters.
            String gatewayId = miscDescription.getString("gateway");
            String deviceId = miscDescription.getString("deviceId");
            Gateway gateway = mGateways.get(gatewayId);

            if(gateway == null) {
                res.put("success", false);
            }
            else {
                Device device = new RockerSwitchSensor(dosId, gateway, deviceId, this);
                // A repeated dosId overwrites the earlier entry in mDevices.
                mDevices.put(dosId, device);
                gateway.addDevice(device);
                // The device is updated immediately instead of waiting for the next scheduled
                // pass.
                device.update();
                res.put("success", true);
            }
        }
        else if(miscDescription.getString("type").equals("SwitchActor")) {
            // Same flow as the rocker switch branch; only the created subclass differs.
            String gatewayId = miscDescription.getString("gateway");
            String deviceId = miscDescription.getString("deviceId");
            Gateway gateway = mGateways.get(gatewayId);

            if(gateway == null) {
                res.put("success", false);
            }
            else {
                Device device = new SwitchActor(dosId, gateway, deviceId, this);
                mDevices.put(dosId, device);
                gateway.addDevice(device);
                device.update();
                res.put("success", true);

            }
        }
        else if(miscDescription.getString("type").equals("WindowHandleSensor")) {
            String gatewayId = miscDescription.getString("gateway");
            String deviceId = miscDescription.getString("deviceId");
            Gateway gateway = mGateways.get(gatewayId);

            if(gateway == null) {
                res.put("success", false);
            }
            else {
                Device device = new WindowHandleSensor(dosId, gateway, deviceId, this);
                mDevices.put(dosId, device);
                gateway.addDevice(device);
                device.update();
                res.put("success", true);
            }
        }
        else if(miscDescription.getString("type").equals("WindowContactSensor")) {
            String gatewayId = miscDescription.getString("gateway");
            String deviceId = miscDescription.getString("deviceId");
            Gateway gateway = mGateways.get(gatewayId);

            if(gateway == null) {
                res.put("success", false);
            }
            else {
                Device device = new WindowContactSensor(dosId, gateway, deviceId, this);
                mDevices.put(dosId, device);
                gateway.addDevice(device);
                device.update();
                res.put("success", true);
            }
        }
        else {
            res.put("success", false);
        }

        return res;
    }

    @Override
    protected JSONObject deactivateForDos(JSONArray arguments) throws JSONException, ConnectorException {
        return null;
    }

    @Override
    protected JSONObject customSearch(JSONArray arguments) throws JSONException, ConnectorException {
        JSONObject res = new JSONObject();
        JSONArray resArray = new JSONArray();

        // Each gateway appends into one shared array; with no gateways, "devices" is an empty
        // array.
        for (Gateway g : mGateways.values()) {
            g.searchDevices(resArray);
        }

        res.put("devices", resArray);

        return res;
    }

    @Override
    protected JSONObject update(JSONArray arguments) throws JSONException, ConnectorException {
        return null;
    }

    @Override
    protected JSONObject runAction(JSONArray arguments) throws JSONException, ConnectorException {

        String dosId;
        String action;

        try {
            // Element 2 is an inner array shaped like [dosId, action, value], for example ["dos1",
            // "setState", true].
            dosId = arguments.getJSONArray(2).getString(0);
            action = arguments.getJSONArray(2).getString(1);
        }
        catch (JSONException e) {
            throw e;
        }

        // Checks run in order: unknown device (200), unreachable device (203), then unsupported
        // type (201).
        Device device = mDevices.get(dosId);
        if (device == null) {
            throw new ConnectorException(200, "Unknown device");
        }

        if (!device.getReachability()) {
            throw new ConnectorException(203, "Device unreachable");
        }

        if (device.getType() == Device.Type.SWITCH_ACTOR) {
            return runSwitchAction((SwitchActor)device, action, arguments);
        }
        else {
           throw new ConnectorException(201, "Unsupported device type");
        }
    }

    /**
     * getState returns {"state": ...}, and setState reads the boolean at index 2 of the inner
     * array and returns null. Any other action also returns null without raising an error.
     */
    protected JSONObject runSwitchAction(SwitchActor device, String action, JSONArray arguments) throws JSONException, ConnectorException {
        JSONObject result = null;

        if (action.equals("getState")) {
            result = new JSONObject();
            result.put("state", device.getSwitchState());
        }
        else if (action.equals("setState")) {
            device.setSwitchState(arguments.getJSONArray(2).getBoolean(2));
        }

        return result;
    }

    /**
     * All gateways are reconnected before any device is updated in the same pass.
     */
    protected void runPeriodicalUpdate() {
        for (Gateway g : mGateways.values()) {
            g.reconnect();
        }
        for (Device d : mDevices.values()) {
            d.update();
        }
    }

    @Override
    protected JSONObject getState(JSONArray arguments) throws JSONException, ConnectorException {
        return null;
    }

    @Override
    public void onStateChange(JSONObject state) {
        try {
            fireEvent("state", state);
        } catch (JSONException e) {
            Log.e("EnOceanConnector", "Failed to send state event");
        }
    }

    @Override
    public void onReachabilityChange(String dosId, boolean reachability) {
        try {
            fireReachabilityEvent(dosId,reachability);
        } catch (JSONException e) {
            Log.e("EnOceanConnector", "Failed to send reachability event");
        }

    }

    /**
     * Holds mConnectorLock for the whole pass, so other code synchronizing on that lock waits
     * until it finishes.
     */
    private class UpdateWorker implements Runnable {
        @Override
        public void run() {
            synchronized (mConnectorLock) {
                runPeriodicalUpdate();
            }
        }
    }
}
