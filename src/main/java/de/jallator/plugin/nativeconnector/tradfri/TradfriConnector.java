/*
 * Acts as the single connector instance that turns plugin calls into operations on gateways and
 * light devices. Gateways are keyed by serial and devices by dosId in two maps. Activation fills
 * these maps, deactivation and reset() empty them, and runAction(), getState() and the polling
 * paths read them. A one-thread scheduler polls every device under mConnectorLock, and each
 * network change starts a worker that takes the same lock and either marks all devices unreachable
 * or reconnects gateways and polls again. Devices report back through the
 * DeviceStateChangeListener methods, which forward their JSON as plugin events.
 */
package de.jallator.plugin.nativeconnector.tradfri;

import android.util.Log;

import de.jallator.plugin.nativeconnector.common.Connector;
import de.jallator.plugin.nativeconnector.common.ConnectorException;
import de.jallator.plugin.nativeconnector.common.DeviceStateChangeListener;
import de.jallator.plugin.nativeconnector.common.color.Hsv;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.eclipse.californium.scandium.DTLSConnector;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TradfriConnector extends Connector implements DeviceStateChangeListener {
// Singleton pattern

    private static class LazyHolder {
        /**
         * Holder idiom: the instance, and with it the polling scheduler, is created on the first
         * getInstance() call, and class initialisation makes that creation happen once.
         */
        private static final TradfriConnector INSTANCE = new TradfriConnector();
    }

    public static TradfriConnector getInstance() {
        return TradfriConnector.LazyHolder.INSTANCE;
    }

// Class variables

    private DTLSConnector dtlsConnector;
    /**
     * Field initialisers run before the constructor body, so the scheduler gets 30. The field is
     * read only there, so changing it later does not change the poll rate.
     */
    private int updateIntervalInSeconds = 30;
    private Map<String, Gateway> mGateways = new HashMap<>();
    private Map<String, Device> mDevices = new HashMap<>();
    /**
     * Holds the latest network-change worker; a new network change or reset() interrupts it and
     * drops the reference.
     */
    private Thread networkChangeWorker;

    private TradfriConnector() {
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        // The first poll runs after 1 s. After that, 30 s pass between the end of one run and the
        // start of the next (fixed delay), so slow polls never overlap each other.
        scheduler.scheduleWithFixedDelay(new UpdateWorker(), 1, updateIntervalInSeconds, TimeUnit.SECONDS);
    }

    @Override
    public void reset(CallbackContext callbackContext) {
        // interrupt() does not break a synchronized block, so a worker that already holds the lock
        // finishes its pass while reset() waits for the lock below.
        if (networkChangeWorker != null) {
            if (networkChangeWorker.isAlive()) {
                networkChangeWorker.interrupt();
            }
            networkChangeWorker = null;
        }
        // The queue, devices and gateways are cleared together under the lock, so the scheduled
        // poll and the network worker, which take the same lock, never run partway through the
        // clearing.
        synchronized (mConnectorLock) {
            mCallQueue.clear();
            mDevices.clear();
            for(Gateway g : mGateways.values()) {
                g.shutdown();
            }
            mGateways.clear();
        }
        // OK is sent only after both maps are empty.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    @Override
    protected JSONObject activateForDos(JSONArray args) throws JSONException, ConnectorException {
        JSONObject res = new JSONObject();

        // args[2] carries the DoS description, and miscDescription.type selects gateway or light.
        // Any other type returns success false instead of throwing.
        JSONObject dosInfo = args.getJSONObject(2);
        JSONObject miscDescription = dosInfo.getJSONObject("miscDescription");
        if (miscDescription.getString("type").equals("gateway")) {
            String ip = dosInfo.getString("location");
            String psk = miscDescription.getString("psk");
            String serial = miscDescription.getString("serial");
            try {
                // A gateway needs location (its IP), psk and serial. Any exception from
                // construction or the reachability check yields success false. The entry is stored
                // under its serial before the check runs, and an earlier entry with the same
                // serial is replaced.
                Gateway gateway = new Gateway(ip, serial, psk, mContext);
                mGateways.put(serial, gateway);
                gateway.checkReachability();
                res.put("success", true);
                res.put("reachability", gateway.getReachability());
            } catch (Exception e) {
                res.put("success", false);
            }
        }
        else if (miscDescription.getString("type").equals("light")) {
            // A light names its gateway by serial, so that gateway must have been activated first;
            // otherwise success is false. Creating the LightDevice starts its observe at once if
            // the gateway is reachable.
            Gateway gateway = mGateways.get(miscDescription.getString("gateway"));
            if (gateway == null) {
                res.put("success", false);
            } else {
                String dosId = dosInfo.getString("dosId");
                String path = dosInfo.getString("location");
                LightDevice device = new LightDevice(dosId, gateway, path, this);
                gateway.addDevice(device);
                mDevices.put(dosId, device);
                res.put("success", true);
            }
        }
        else {
            res.put("success", false);
        }
        return res;
    }

    @Override
    protected JSONObject deactivateForDos(JSONArray args) throws JSONException, ConnectorException {
        JSONObject dosInfo = args.getJSONObject(2);
        JSONObject miscDescription = dosInfo.getJSONObject("miscDescription");
        // Unlike activation, deactivation throws for an unknown gateway (302), an unknown device
        // (200) or an unknown type (103).
        String dosId = dosInfo.getString("dosId");

        if (miscDescription.getString("type").equals("gateway")) {
            String serial = miscDescription.getString("serial");
            Gateway gateway = mGateways.get(serial);
            if (gateway == null) {
                throw new ConnectorException(302, "Unknown gateway");
            }
            // Removing a gateway also drops every device it lists from mDevices before the gateway
            // is shut down, so runAction() can no longer find them.
            mGateways.remove(serial);
            for (Device d : gateway.getDevices()) {
                mDevices.remove(d.getDosId());
            }
            gateway.shutdown();
        }
        else if (miscDescription.getString("type").equals("light")) {
            Device device = mDevices.get(dosId);
            if (device == null) {
                throw new ConnectorException(200, "Unknown device");
            }
            // The device's observe is stopped before its map entry is removed.
            device.shutdown();
            mDevices.remove(dosId);
        }
        else {
            throw new ConnectorException(103, "Unknown DoS type");
        }
        return null;
    }

    @Override
    protected JSONObject customSearch(JSONArray args) throws JSONException, ConnectorException {
        JSONObject res = new JSONObject();
        JSONArray resArray = new JSONArray();
        // Every gateway appends into the same array; with no gateways the result is {"devices":
        // []}.
        for(Gateway g : mGateways.values()) {
            g.searchDevices(resArray);
        }
        res.put("devices", resArray);
        return res;
    }

    @Override
    protected JSONObject runAction(JSONArray args) throws JSONException, ConnectorException {
        String dosId;
        String action;
        try {
            // args[2] is an array of [dosId, action, parameters...].
            dosId = args.getJSONArray(2).getString(0);
            action = args.getJSONArray(2).getString(1);
        }
        catch (JSONException ex) {
            throw ex;
        }
        // Only light devices are dispatched; any other type is rejected with 201.
        Device device = mDevices.get(dosId);
        if (device == null) {
            throw new ConnectorException(200, "Unknown device");
        } else if (device.getType() == Device.Type.LIGHT) {
            return runLightAction((LightDevice)device, action, args);
        } else {
            throw new ConnectorException(201, "Unsupported device type");
        }
    }

    private JSONObject runLightAction(LightDevice device, String action, JSONArray args) throws JSONException, ConnectorException {
        // Checked before any action, so even the getters, which only return cached values, fail
        // with 203 for an unreachable light.
        if (!device.getReachability()) {
            throw new ConnectorException(203, "Device unreachable");
        }
        try {
            if (action.equals("getState")) {
                JSONObject jsonObject = new JSONObject();
                boolean switchState = device.getSwitchState();
                jsonObject.put("state", switchState);
                return jsonObject;
            } else if (action.equals("setState")) {
                // Setters take their value at index 2 of args[2]. A missing or non-numeric value
                // throws JSONException, which the catch below does not count.
                device.setSwitchState(args.getJSONArray(2).getBoolean(2));
                return null;
            } else if (action.equals("getHue")) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("hue", device.getHue());
                return jsonObject;
            } else if (action.equals("setHue")) {
                device.setHue(args.getJSONArray(2).getDouble(2));
                return null;
            } else if (action.equals("getSaturation")) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("saturation", device.getSaturation());
                return jsonObject;
            } else if (action.equals("setSaturation")) {
                device.setSaturation(args.getJSONArray(2).getDouble(2));
                return null;
            } else if (action.equals("getBrightness")) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("brightness", device.getBrightness());
                return jsonObject;
            } else if (action.equals("setBrightness")) {
                device.setBrightness(args.getJSONArray(2).getDouble(2));
                return null;
            } else if (action.equals("getColorTemperature")) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("colorTemperature", device.getColorTemperature());
                return jsonObject;
            } else if (action.equals("setColorTemperature")) {
                device.setColorTemperature(args.getJSONArray(2).getDouble(2));
                return null;
            } else if (action.equals("getHsv")) {
                Hsv hsv = device.getHsv();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("hue", hsv.getH());
                jsonObject.put("saturation", hsv.getS());
                jsonObject.put("value", hsv.getV());
                return jsonObject;
            } else if (action.equals("setHsv")) {
                // setHsv reads h, s and v from indexes 2, 3 and 4.
                double h = args.getJSONArray(2).getDouble(2);
                double s = args.getJSONArray(2).getDouble(3);
                double v = args.getJSONArray(2).getDouble(4);
                Hsv hsv = new Hsv(h, s, v);
                device.setHsv(hsv);
                return null;
            }
        }
        catch (ConnectorException ex) {
            // Repeated failures mark the device as unreachable
            if (device.incrementErrorCount() >= 3) {
                // Once the count returned reaches 3, the light is flagged unreachable, an event is
                // fired, and code 203 replaces the original error. Earlier failures are rethrown
                // unchanged.
                device.setReachability(false);
                fireReachabilityEvent(device.getDosId(), false);
                throw new ConnectorException(203, "Device unreachable");
            }
            throw ex;
        }

        // Reached only when no action name matched, because every matching branch returns or
        // throws.
        throw new ConnectorException(102, "Unsupported action: " + action);
    }

    @Override
    protected JSONObject update(JSONArray args) throws JSONException, ConnectorException {
        // Polls every device on the calling thread and returns null. Any changes found reach the
        // app as events, not in this result.
        runPeriodicalUpdate();
        return null;
    }

    @Override
    protected JSONObject getState(JSONArray args) throws JSONException, ConnectorException {
        // Returns the device's cached state JSON. No request is sent, so the values are as of the
        // last parse.
        String dosId = args.getJSONArray(2).getString(0);
        Device device = mDevices.get(dosId);
        if (device == null) {
            throw new ConnectorException(200, "Unknown device");
        }
        if (!device.getReachability()) {
            throw new ConnectorException(203, "Device unreachable");
        }
        return device.getStateJson();
    }

    // Helper methods

    protected void runPeriodicalUpdate() {
        // The boolean from update() is ignored. Reachability and state events come from
        // parseResponse() through the listener.
        for (Device d : mDevices.values()) {
            d.update();
        }
    }

    @Override
    public void onNetworkChange(final JSONArray args, final CallbackContext callbackContext) {

        String connectionType;
        try {
            // args[1] is the connection type. A parse failure is answered with code 104 and starts
            // no worker.
            connectionType = args.getString(1);
        }
        catch (Exception ex) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, new ConnectorException(104, "Parse error: " + ex.getMessage()).toJson()));
            return;
        }

        // OK is sent before the work starts, so the caller never waits for reconnects.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        // interrupt() does not stop a worker that holds or waits for mConnectorLock. Both passes
        // can still run, one at a time, in no guaranteed order.
        if (networkChangeWorker != null) {
            if (networkChangeWorker.isAlive()) {
                networkChangeWorker.interrupt();
            }
            networkChangeWorker = null;
        }
        networkChangeWorker = new Thread(new NetworkChangeWorker(connectionType));
        networkChangeWorker.start();
    }

    // Implementation of DeviceStateChangeListener

    @Override
    public void onStateChange(JSONObject state) {
        // Called from LightDevice.parseResponse() on whichever thread did the parsing. A failed
        // event is only logged, so the parse that triggered it is not aborted.
        try {
            fireEvent("state", state);
        }
        catch (JSONException ex) {
            Log.e("TradfriConnector", "Failed to send state event");
        }
    }

    @Override
    public void onReachabilityChange(String dosId, boolean reachability) {
        // Also fired for a light's first parse, so the app learns its initial reachability.
        try {
            fireReachabilityEvent(dosId, reachability);
        }
        catch (JSONException ex) {
            Log.e("TradfriConnector", "Failed to send reachability event");
        }
    }

    // Inner classes

    private class UpdateWorker implements Runnable {
        @Override
        public void run() {
            // Takes mConnectorLock so that polls never overlap reset() or the network worker.
            synchronized (mConnectorLock) {
                runPeriodicalUpdate();
            }
        }
    }

    private class NetworkChangeWorker implements Runnable {
        private String connectionType;

        public NetworkChangeWorker(String connectionType) {
            this.connectionType = connectionType;
        }

        @Override
        public void run() {
            synchronized (mConnectorLock) {
                try {
                    // Any connection type other than wifi or ethernet marks every device
                    // unreachable and fires an event for each. Gateways are not touched and
                    // nothing is polled.
                    if (!connectionType.equals("wifi") && !connectionType.equals("ethernet")) {
                        for (Device d : mDevices.values()) {
                            d.setReachability(false);
                            try {
                                fireReachabilityEvent(d.getDosId(), false);
                            } catch (JSONException ex) {
                                Log.e("TradfriConnector", "Failed to fire reachability event");
                            }
                        }
                    } else {
                        for (Gateway g : mGateways.values()) {
                            // Gateways are reconnected before devices are polled, so the update()
                            // calls below go over the fresh connection. One gateway's failure
                            // leaves the others and the devices to be checked.
                            try {
                                g.reconnect();
                                g.checkReachability();
                            } catch (Exception ex) {
                                Log.e("TradfriConnector", "Reconnect failed: " + ex.getMessage());
                            }
                        }

                        // A device already flagged unreachable is not polled and gets a false
                        // event. A reachable device is polled: if update() succeeded and the
                        // payload still says reachable, its observe is registered again and a true
                        // event is fired; otherwise it is flagged unreachable. Events are sent
                        // even when the value did not change, and the parse inside update() may
                        // already have fired one through the listener.
                        for (Device d : mDevices.values()) {
                            if (!d.getReachability()) {
                                d.setReachability(false);
                                try {
                                    fireReachabilityEvent(d.getDosId(), false);
                                } catch (JSONException ex) {
                                    Log.e("TradfriConnector", "Failed to fire reachability event");
                                }
                            } else {
                                if (d.update()) {
                                    if (d.getReachability()) {
                                        // Registers the observe again over the gateway connection
                                        // that was just reconnected.
                                        d.reconnect();
                                        try {
                                            fireReachabilityEvent(d.getDosId(), true);
                                        } catch (JSONException ex) {
                                            Log.e("TradfriConnector", "Failed to fire reachability event");
                                        }
                                    }
                                    else {
                                        d.setReachability(false);
                                        try {
                                            fireReachabilityEvent(d.getDosId(), false);
                                        } catch (JSONException ex) {
                                            Log.e("TradfriConnector", "Failed to fire reachability event");
                                        }
                                    }
                                } else {
                                    d.setReachability(false);
                                    try {
                                        fireReachabilityEvent(d.getDosId(), false);
                                    } catch (JSONException ex) {
                                        Log.e("TradfriConnector", "Failed to fire reachability event");
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    // Anything thrown past the per-event catches ends the pass and is logged.
                    // Leaving the synchronized block releases the lock in either case.
                    Log.e("TradfriConnector", "Reset failed: " + ex.getMessage());
                }
            }
        }
    }
}
