/*
 * Shared connector logic for Modbus TCP devices, kept in mDevices by dosId. activateForDos opens a
 * ModbusClient for a "host:port" location, lets the subclass create and register the device, and
 * starts one background scheduler that updates every registered device. runAction and getState
 * look devices up by id, and reset stops the scheduler before shutting down and clearing all
 * devices. Device callbacks arrive at onStateChange and onReachabilityChange and are passed on as
 * plugin events.
 */
package de.jallator.plugin.nativeconnector.modbustcp.connectors;

import android.util.Log;

import de.jallator.plugin.nativeconnector.common.Connector;
import de.jallator.plugin.nativeconnector.common.ConnectorException;
import de.jallator.plugin.nativeconnector.common.DeviceStateChangeListener;
import de.jallator.plugin.nativeconnector.modbustcp.ModbusClient;
import de.jallator.plugin.nativeconnector.modbustcp.devices.Device;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ModbusTcpConnector extends Connector implements DeviceStateChangeListener {

    /**
     * Uses the runtime class name, so log lines show SmaConnector or VartaConnector.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Makes activateForDos create only one scheduler; reset sets it back to false, so the next
     * activation builds a new one.
     */
    private boolean mIsSchedulerRunning = false;
    /**
     * Gap between the end of one update pass and the start of the next, because the schedule uses
     * a fixed delay.
     */
    private int updateIntervalInSeconds = 2;
    ScheduledExecutorService mScheduler;
    protected Map<String, Device> mDevices = new HashMap<>();

    @Override
    public void reset(CallbackContext callbackContext) {
        try {
            // The scheduler only exists after activateForDos; before that there is none to stop.
            if (mScheduler != null) {
                mScheduler.shutdown();
            }
            // Waits up to 10 seconds for a running pass to finish. If it does not finish, reset
            // returns without touching devices and without sending any result.
            if (mScheduler == null || mScheduler.awaitTermination(10, TimeUnit.SECONDS)) {
                mIsSchedulerRunning = false;
            } else {
                return;
            }
            for (Device d : mDevices.values()) {
                d.shutdown();
            }

            mDevices.clear();
            // Any exception in reset is printed and no result reaches the callback.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected JSONObject activateForDos(JSONArray args) throws JSONException, ConnectorException {
        JSONObject res = new JSONObject();
        String location;
        boolean isReachable = false;

        // The third argument is an object carrying "location" and the "dosId" that the subclass
        // reads.
        JSONObject dosInfo = args.getJSONObject(2);
        location = dosInfo.getString("location");
        try {
            // A location such as "host:502" splits into host and port. A missing colon or a
            // non-numeric port throws, the exception is swallowed below, and the call reports
            // success false.
            String[] pathSplit = location.split(":");
            ModbusClient client = new ModbusClient(pathSplit[0], Integer.parseInt(pathSplit[1]));
            Device device = addNewDevice(client, dosInfo);

            // The device is already in mDevices here, so it stays registered even when the
            // reachability check fails.
            isReachable = device.isDeviceReachable();
        } catch (Exception e) {

        }

        res.put("success",isReachable);

        // The scheduler starts even when activation failed; its first pass runs after 1 second on
        // a single thread.
        if (!mIsSchedulerRunning) {
            mIsSchedulerRunning = true;
            mScheduler = Executors.newScheduledThreadPool(1);
            mScheduler.scheduleWithFixedDelay(new ModbusTcpConnector.UpdateWorker(), 1, updateIntervalInSeconds, TimeUnit.SECONDS);
        }

        return res;
    }

    @Override
    protected JSONObject deactivateForDos(JSONArray args) throws JSONException, ConnectorException {
        // Unlike runAction and getState, this call expects an object with a "dosId" key as the
        // third argument, not an array.
        String dosId = args.getJSONObject(2).getString("dosId");
        Device device = mDevices.get(dosId);
        if (device == null) {
            throw new ConnectorException(200, "Unknown device");
        }
        device.shutdown();
        mDevices.remove(dosId);
        return null;
    }

    @Override
    protected JSONObject customSearch(JSONArray args) throws JSONException, ConnectorException {
        JSONObject res = new JSONObject();
        JSONArray devices = new JSONArray();
        JSONObject device = createDeviceDos(args);

        devices.put(device);
        res.put("devices", devices);
        return res;
    }

    protected abstract JSONObject createDeviceDos(JSONArray args) throws JSONException;

    @Override
    protected JSONObject runAction(JSONArray args) throws JSONException, ConnectorException {
        String dosId;
        String action;

        try {
            // Here the third argument is an array [dosId, action, ...]; set actions read their
            // value from index 2.
            dosId = args.getJSONArray(2).getString(0);
            action = args.getJSONArray(2).getString(1);
        } catch (JSONException e) {
            throw e;
        }

        Device device = mDevices.get(dosId);
        if (device == null) {
            throw new ConnectorException(200, "Unknown device");
        }
        return runDeviceAction(device, action, args);
    }

    @Override
    protected JSONObject update(JSONArray args) throws JSONException, ConnectorException {
        // Runs one update pass on the calling thread, apart from the scheduler.
        this.runPeriodicalUpdate();
        return null;
    }

    protected void runPeriodicalUpdate() throws ConnectorException {
        for (Device d : mDevices.values()) {
            d.update();
        }
    }

    @Override
    protected JSONObject getState(JSONArray args) throws JSONException, ConnectorException {
        String dosId = args.getJSONArray(2).getString(0);
        Device device = mDevices.get(dosId);
        if (device == null)
            throw new ConnectorException(200, "Unknown device");

        return device.getStateJson();
    }

    @Override
    public void onStateChange(JSONObject state) {
        // Only JSON errors can fail here; they are logged and not rethrown, so the device that
        // reported is unaffected.
        try {
            fireEvent("state", state);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to send state event");
        }
    }

    @Override
    public void onReachabilityChange(String dosId, boolean reachability) {
        try {
            fireReachabilityEvent(dosId, reachability);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to send reachability event");
        }
    }

    protected abstract Device addNewDevice(ModbusClient client, JSONObject dosInfo) throws JSONException;

    protected abstract JSONObject runDeviceAction(Device device, String action, JSONArray args) throws JSONException, ConnectorException;

    private class UpdateWorker implements Runnable {
        @Override
        public void run() {
            // The pass runs while holding mConnectorLock, so it cannot overlap with other code
            // synchronized on that lock. A ConnectorException is printed and not rethrown, so the
            // fixed-delay schedule keeps running.
            synchronized (mConnectorLock) {
                Log.d("Connector", "Running update");
                try {
                    ModbusTcpConnector.this.runPeriodicalUpdate();
                } catch (ConnectorException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
