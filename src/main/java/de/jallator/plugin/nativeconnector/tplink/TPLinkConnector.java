/*
 * Keeps the native side of the TP-Link connector as one shared instance that holds the active
 * devices in a map keyed by dosId. activateForDos builds a TPLinkClient on port 9999 with a bulb
 * or plug device, registers it and starts a one-thread scheduler that polls every device's
 * update(). runAction, getState and deactivateForDos look devices up by dosId, and runAction
 * dispatches on the device type. Devices call back through DeviceStateChangeListener, and those
 * calls become "state" and reachability events. customSearch sends a sysinfo query over UDP and
 * fires each reply as a "device" event. reset stops the scheduler first, then shuts down and
 * clears every device.
 */
package de.jallator.plugin.nativeconnector.tplink;

import android.util.Log;

import de.jallator.plugin.nativeconnector.common.Connector;
import de.jallator.plugin.nativeconnector.common.ConnectorException;
import de.jallator.plugin.nativeconnector.common.DeviceStateChangeListener;
import de.jallator.plugin.nativeconnector.common.color.Hsv;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connector passes itself to every device it creates, so each device's state and reachability
 * reports come back through onStateChange and onReachabilityChange.
 */
public class TPLinkConnector extends Connector implements DeviceStateChangeListener {

    private final String TAG = getClass().getSimpleName();

    /**
     * The same port serves both the per-device TCP client and the UDP discovery broadcast.
     */
    private final int mDefaultPort = 9999;
    // A setting, so that runs and tests on one machine can search at a loopback address
    private final String mBroadcastAddress = System.getProperty("de.jallator.tplink.broadcastAddress", "255.255.255.255");
    /**
     * Replies to this query carry system.get_sysinfo, which is the object TPLinkDoSRegistryModel
     * reads.
     */
    private final String mSearchCommand = "{\"system\":{\"get_sysinfo\":{}}}";
    /**
     * This value is handed unchanged to TPLinkUdpClient on each customSearch.
     */
    private int mDeviceSearchTimeout = 20000;

    /**
     * This is null until the first activateForDos, and reset checks for that case.
     */
    ScheduledExecutorService mScheduler;
    private int updateIntervalInSeconds = 2;
    /**
     * Only reset sets this back to false, so one scheduler serves every activated device.
     */
    private boolean mIsSchedulerRunning = false;
    /**
     * The map is concurrent because the scheduler thread iterates it while plugin calls put and
     * remove entries.
     */
    private Map<String, TPLinkDevice> mDevices;

    /**
     * The holder class is initialised on the first getInstance call, so the instance is created
     * lazily and once, guarded by class initialisation.
     */
    private static class LazyHolder {
        private static final TPLinkConnector INSTANCE = new TPLinkConnector();
    }

    public static TPLinkConnector getInstance() {
        return LazyHolder.INSTANCE;
    }

    private TPLinkConnector() {
        mDevices = new ConcurrentHashMap<String, TPLinkDevice>();
    }

    @Override
    public void reset(CallbackContext callbackContext) {
        try {
            // Before the first activateForDos there is no scheduler to stop.
            if (mScheduler != null) {
                mScheduler.shutdown();
            }
            // The wait lets a running poll finish before the devices are shut down. If the
            // scheduler does not stop within 10 seconds, no device is cleared and no result is
            // sent.
            if (mScheduler == null || mScheduler.awaitTermination(10, TimeUnit.SECONDS)) {
                mIsSchedulerRunning = false;
                // cleanup
                for (TPLinkDevice d : mDevices.values()) {
                    d.shutdown();
                }
                // mCallQueue is inherited from Connector; clearing it drops calls that are still
                // queued.
                this.mCallQueue.clear();
                mDevices.clear();
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class DeviceSearchListener implements TPLinkUdpClient.UdpClientMessageListener {

        @Override
        public void onMessageReceived(String message, String hostAddress) {
            Log.d(TAG, "DeviceSearchListener: " + hostAddress + "->" + message);

            try {
                // The sender's host address becomes the location, so the event carries the dosId,
                // location and miscDescription.type that activateForDos later reads back.
                TPLinkDoSRegistryModel doSRegistryModel = new TPLinkDoSRegistryModel(message, hostAddress);
                fireEvent("device", doSRegistryModel.getJson());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class UpdateWorker implements Runnable {

        @Override
        public void run() {
            runPeriodicalUpdate();
        }
    }

    /**
     * Both the scheduler thread and update() call this, so a manual update polls on the caller's
     * thread.
     */
    protected void runPeriodicalUpdate() {
        for (TPLinkDevice d : mDevices.values()) {
            if (d != null) {
                d.update();
            }
        }
    }

    @Override
    protected JSONObject activateForDos(JSONArray args) throws JSONException, ConnectorException {
        boolean isReachable = false;

        if (mScheduler != null) {
            Log.d(TAG, "mScheduler exists");
        }

        JSONObject res = new JSONObject();

        // Element 2 of args holds the dosInfo object; dosId and location are required, and if
        // either is missing a JSONException leaves the method.
        JSONObject dosInfo = args.getJSONObject(2);
        String dosId = dosInfo.getString("dosId");
        String path = dosInfo.getString("location");
        String type = null;

        if (dosInfo.has("miscDescription")) {
            JSONObject miscDescription = dosInfo.getJSONObject("miscDescription");
            if (miscDescription.has("type")) {
                type = miscDescription.getString("type");
            }
        }
        // With no miscDescription.type, the device is treated as a plug.
        if (type == null) {
            type = "plug";
        }
        try {
            TPLinkClient client = new TPLinkClient(path, mDefaultPort);
            // The match ignores case, so "Light" also builds a bulb. Any type other than light or
            // plug registers nothing and reports success false.
            if (type.equalsIgnoreCase("light")) {
                TPLinkBulbDevice device = new TPLinkBulbDevice(dosId, client, this);
                isReachable = device.isDeviceReachable();
                // put replaces any entry that already has the same dosId.
                mDevices.put(dosId, device);
            } else if (type.equalsIgnoreCase("plug")) {
                TPLinkPlugDevice device = new TPLinkPlugDevice(dosId, client, this);
                isReachable = device.isDeviceReachable();
                mDevices.put(dosId, device);
            }
        } catch (Exception e) {
            isReachable = false;
        }

        res.put("success", isReachable);

        // start periodical update
        if (!mIsSchedulerRunning) {
            mIsSchedulerRunning = true;
            mScheduler = Executors.newScheduledThreadPool(1);
            mScheduler.scheduleWithFixedDelay(new UpdateWorker(), 1, updateIntervalInSeconds, TimeUnit.SECONDS);
        }

        return res;
    }

    @Override
    protected JSONObject deactivateForDos(JSONArray args) throws JSONException, ConnectorException {
        // The device is shut down before it is removed; an unknown dosId yields error 200.
        String dosId = args.getJSONObject(2).getString("dosId");
        TPLinkDevice device = mDevices.get(dosId);
        if (device == null) {
            throw new ConnectorException(200, "Unknown device");
        }

        device.shutdown();
        mDevices.remove(dosId);
        return null;
    }

    @Override
    protected JSONObject customSearch(JSONArray args) throws JSONException, ConnectorException {
        // Discovery runs on its own thread, so this call returns null at once and the results
        // arrive later as "device" events.
        Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                TPLinkUdpClient client = new TPLinkUdpClient(mBroadcastAddress, mDefaultPort, new DeviceSearchListener(), mDeviceSearchTimeout);
                client.sendMessage(mSearchCommand);
            }
        });

        return null;
    }

    @Override
    protected JSONObject runAction(JSONArray args) throws JSONException, ConnectorException {
        String dosId;
        String action;
        try {
            // Element 2 of args is an inner array laid out as [dosId, action, value...].
            dosId = args.getJSONArray(2).getString(0);
            action = args.getJSONArray(2).getString(1);
        } catch (JSONException e) {
            throw e;
        }

        TPLinkDevice d = mDevices.get(dosId);
        if (d == null) {
            throw new ConnectorException(200, "Unknown device");
        }

        JSONObject object;
        // The casts rely on bulb devices reporting DEVICE_TYPE_BULB and plug devices reporting
        // DEVICE_TYPE_PLUG.
        if (d.getType().equalsIgnoreCase(TPLinkDevice.DEVICE_TYPE_BULB)) {
            TPLinkBulbDevice device = (TPLinkBulbDevice) d;
            object = runLightAction(device, action, args);
        } else if (d.getType().equalsIgnoreCase(TPLinkDevice.DEVICE_TYPE_PLUG)) {
            TPLinkPlugDevice device = (TPLinkPlugDevice) d;
            object = runPlugAction(device, action, args);
        } else {
            throw new ConnectorException(201, "Unsupported device type");
        }
        return object;
    }

    private JSONObject runLightAction(TPLinkBulbDevice device, String action, JSONArray args) throws JSONException, ConnectorException {
        JSONObject object;
        boolean isSupported = true;
        try {
            // Get actions return an object with one named field. Set actions read their value from
            // position 2 of the inner array and return null.
            if (action.equals("getState")) {
                object = new JSONObject();
                object.put("state", device.getSwitchState());
            } else if (action.equals("setState")) {
                device.setSwitchState(args.getJSONArray(2).getBoolean(2));
                return null;
            } else if (action.equals("getHue")) {
                object = new JSONObject();
                object.put("hue", device.getHue());
            } else if (action.equals("setHue")) {
                device.setHue(args.getJSONArray(2).getDouble(2));
                return null;
            } else if (action.equals("getSaturation")) {
                object = new JSONObject();
                object.put("saturation", device.getSaturation());
            } else if (action.equals("setSaturation")) {
                device.setSaturation(args.getJSONArray(2).getDouble(2));
                return null;
            } else if (action.equals("getBrightness")) {
                object = new JSONObject();
                object.put("brightness", device.getBrightness());
            } else if (action.equals("setBrightness")) {
                device.setBrightness(args.getJSONArray(2).getDouble(2));
                return null;
            } else if (action.equals("getColorTemperature")) {
                object = new JSONObject();
                object.put("colorTemperature", device.getColorTemperature());
            } else if (action.equals("setColorTemperature")) {
                device.setColorTemperature(args.getJSONArray(2).getDouble(2));
                return null;
            } else if (action.equals("getHsv")) {
                Hsv hsv = device.getHsv();
                object = new JSONObject();
                object.put("hue", hsv.getH());
                object.put("saturation", hsv.getS());
                object.put("value", hsv.getV());
            } else if (action.equals("setHsv")) {
                // setHsv reads three values from positions 2 to 4, for example [id, "setHsv", 120,
                // 0.5, 1] gives hue 120, saturation 0.5 and value 1.
                double h = args.getJSONArray(2).getDouble(2);
                double s = args.getJSONArray(2).getDouble(3);
                double v = args.getJSONArray(2).getDouble(4);
                Hsv hsv = new Hsv(h, s, v);
                device.setHsv(hsv);
                return null;
            } else {
                isSupported = false;
                object = null;
            }
        } catch (ConnectorException e) {
            if (device.incrementErrorCount() >= 3) {
                fireReachabilityEvent(device.getDosId(), false);
                throw new ConnectorException(203, "Device unreachable");
            } else {
                throw e;
            }
        }
        // unsupported actions do not count as device errors
        if (!isSupported) {
            throw new ConnectorException(102, "Unsupported action: " + action);
        }
        return object;
    }

    /**
     * Plugs support only getState and setState, with the same argument layout and error counting
     * as lights.
     */
    private JSONObject runPlugAction(TPLinkPlugDevice device, String action, JSONArray args) throws JSONException, ConnectorException {
        JSONObject object;
        boolean isSupported = true;
        try {
            if (action.equals("getState")) {
                object = new JSONObject();
                object.put("state", device.getSwitchState());
            } else if (action.equals("setState")) {
                device.setSwitchState(args.getJSONArray(2).getBoolean(2));
                return null;
            } else {
                isSupported = false;
                object = null;
            }
        } catch (ConnectorException e) {
            if (device.incrementErrorCount() >= 3) {
                fireReachabilityEvent(device.getDosId(), false);
                throw new ConnectorException(203, "Device unreachable");
            } else {
                throw e;
            }
        }
        // unsupported actions do not count as device errors
        if (!isSupported) {
            throw new ConnectorException(102, "Unsupported action: " + action);
        }
        return object;
    }

    @Override
    protected JSONObject update(JSONArray args) throws JSONException, ConnectorException {
        runPeriodicalUpdate();
        return null;
    }

    @Override
    protected JSONObject getState(JSONArray args) throws JSONException, ConnectorException {
        String dosId = args.getJSONArray(2).getString(0);

        TPLinkDevice d = mDevices.get(dosId);
        if (d == null) {
            throw new ConnectorException(200, "Unknown device");
        }

        return d.getStateJson();
    }

    @Override
    public void onStateChange(JSONObject state) {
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
            e.printStackTrace();
        }
    }

    @Override
    public void onNetworkChange(JSONArray args, CallbackContext callbackContext) {
        try {
            // only checks that the network state argument is present
            args.getString(1);
        } catch (Exception e) {
            // If element 1 is missing, the call answers with error 104 and the parse message;
            // otherwise it answers OK and changes nothing.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, new ConnectorException(104, "Parse error: " + e.getMessage()).toJson()));
            return;
        }
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }
}
