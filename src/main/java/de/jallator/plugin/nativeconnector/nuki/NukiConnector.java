/*
 * Connects the Cordova plugin layer to Nuki bridges and their locks through one shared instance
 * that keeps bridges keyed by bridge id and lock devices keyed by dosId. activateForDos fills
 * these maps, and deactivateForDos or reset empties them. Actions and state queries look up the
 * device by dosId and go through it, while customSearch merges bridges from the public discovery
 * endpoint with the devices each activated bridge reports. Lock state arrives two ways: a
 * scheduled worker polls devices, and the shared local HTTP server passes bridge callbacks to
 * onServerMessageReceived, which updates the matching lock and fires events.
 */
package de.jallator.plugin.nativeconnector.nuki;

import android.util.Log;

import de.jallator.plugin.nativeconnector.common.Connector;
import de.jallator.plugin.nativeconnector.common.ConnectorException;
import de.jallator.plugin.nativeconnector.common.HttpClient;
import de.jallator.plugin.nativeconnector.common.server.LocalHttpServer;
import de.jallator.plugin.nativeconnector.common.server.NetworkInfo;
import de.jallator.plugin.nativeconnector.common.server.ServerMessageListener;
import de.jallator.plugin.nativeconnector.nuki.models.NukiBridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NukiConnector extends Connector
                           implements DeviceStateChangeListener,
                                      ServerMessageListener {

    private final String TAG = getClass().getSimpleName();

    private final String        mBridgeDiscoveryAddress = "https://factory.nuki.io/discover/bridges";
    /**
     * Passed as the timeout to the HttpClient that queries the discovery endpoint.
     */
    private int                 mDefaultTimeout = 10 * 1000;
    /**
     * Read only once, in the constructor, so changing it later does not change the running
     * schedule.
     */
    private int                 updateIntervalInSeconds = 10;
    /**
     * Lock devices keyed by dosId; a device is also held by its Bridge, so both places must be
     * cleared together.
     */
    private Map<String, Device> mDevices;
    private Map<Integer, Bridge> mBridges;
    /**
     * Cycles through 0..5 in runPeriodicalUpdate; a value of 0 forces an update of every device,
     * not only those without a registered callback.
     */
    int                         mUpdateCounter;
    boolean                     isUpdateWorkerRunning;
    LocalHttpServer             httpServer;

    /**
     * Holder class: the instance is built on the first getInstance call, and class initialization
     * runs once, so concurrent first calls still get a single instance.
     */
    private static class LazyHolder {
        private static final NukiConnector INSTANCE = new NukiConnector();
    }

    public static NukiConnector getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Because the class is a singleton, the scheduler and the local server are set up once per
     * process.
     */
    private NukiConnector() {
        mDevices = new HashMap<>();
        mBridges = new HashMap<>();
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        // First run after one second, then 10 seconds between the end of one run and the start of
        // the next.
        scheduler.scheduleWithFixedDelay( new UpdateWorker(), 1,
                                          updateIntervalInSeconds, TimeUnit.SECONDS );
        // The boolean result is ignored; if the server cannot start, the connector still works but
        // receives no bridge callbacks.
        initLocalServer();
    }

    /**
     *  Resets the plugin state, removes all devices & closes connection with bridges
     *
     * @param callbackContext
     */
    @Override
    public void reset(final CallbackContext callbackContext) {
        // Holds the same lock as UpdateWorker, so a periodic update never iterates the maps while
        // they are being cleared.
        synchronized (mConnectorLock) {
            mCallQueue.clear();
            mDevices.clear();
            Iterator<Bridge> iter = mBridges.values().iterator();
            while(iter.hasNext()) iter.next().shutdown();
            mBridges.clear();
        }
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    @Override
    protected JSONObject activateForDos(JSONArray args) throws JSONException,ConnectorException {
        JSONObject res = new JSONObject();
        JSONObject dosInfo = args.getJSONObject(2);
        JSONObject miscDescription = dosInfo.getJSONObject("miscDescription");
        if(miscDescription.getString("type").equals("bridge")) {
            String baseUrl = dosInfo.getString("location");
            String token = miscDescription.getString("token");
            int bridgeId = miscDescription.getInt("bridgeId");
            // Bridges post state changes to this URL, which the local server routes to
            // onServerMessageReceived.
            String callbackUrl = NetworkInfo.getLocalServerUrl(mContext) + "/nuki";
            try {
                Bridge bridge = new Bridge(baseUrl, bridgeId, token, callbackUrl);
                // Stored before the reachability and registration calls, so the catch below must
                // remove it again; on failure the caller gets an exception, never a result with
                // success false.
                mBridges.put(bridgeId, bridge);
                bridge.checkReachability();
                bridge.registerCallbackUrl();
                res.put("success", true);
                res.put("reachability", bridge.getReachability());
            }
            catch(Exception e) {
                if(mBridges.containsKey(bridgeId)) mBridges.remove(bridgeId);
                res.put("success",false);
                throw new ConnectorException(e.getMessage());
            }
        }
        else if(miscDescription.getString("type").equals("lock")) {
            // A lock can only be activated after its bridge; otherwise success is false and no
            // exception is thrown.
            Bridge bridge = mBridges.get(miscDescription.getInt("bridgeId"));
            if(bridge == null) res.put("success",false);
            else {
                String dosId = dosInfo.getString("dosId");
                int nukiId = miscDescription.getInt("nukiId");
                LockDevice device = new LockDevice(dosId, bridge, nukiId, this);
                bridge.addDevice(device);
                mDevices.put(dosId,device);
                // Fetches state right away instead of waiting for the next periodic run.
                device.update();
                res.put("success",true);
            }
        }
        else res.put("success",false);
        return res;
    }

    @Override
    protected JSONObject deactivateForDos(JSONArray args) throws JSONException,ConnectorException  {
        JSONObject dosInfo = args.getJSONObject(2);
        JSONObject miscDescription = dosInfo.getJSONObject("miscDescription");
        String dosId = dosInfo.getString("dosId");
        if(miscDescription.getString("type").equals("bridge")) {
            int bridgeId = miscDescription.getInt("bridgeId");
            Bridge bridge = mBridges.get(bridgeId);
            if(bridge == null) throw new ConnectorException(302, "Unknown bridge");
            bridge.shutdown();
            mBridges.remove(bridgeId);
            // Removing a bridge also drops every lock it held from mDevices, so later actions on
            // them fail with "Unknown device".
            Iterator<Device> iter = bridge.getDevices().iterator();
            while(iter.hasNext()) {
                mDevices.remove(iter.next().getDosId());
            }
        }
        else if(miscDescription.getString("type").equals("lock")) {
            Device device = mDevices.get(dosId);
            if(device == null) throw new ConnectorException(200, "Unknown device");
            device.shutdown();
            mDevices.remove(dosId);
        }
        else throw new ConnectorException(103, "Unknown DoS type");
        return null;
    }

    @Override
    protected JSONObject customSearch(JSONArray args) throws JSONException, ConnectorException {
        JSONObject res = new JSONObject();
        JSONArray devices = new JSONArray();
        try {
            HttpClient client = new HttpClient(mBridgeDiscoveryAddress ,mDefaultTimeout , HttpClient.RequestMethod.GET);
            String bridgeResponse = client.sendCommand(null);
            // A null discovery response adds no bridges, but activated bridges are still queried.
            if(bridgeResponse != null) {
                List<NukiBridge> bridges = ResponseParser.parseBridges(bridgeResponse);
                if(bridges != null) {
                    Iterator<NukiBridge> iter = bridges.iterator();
                    while(iter.hasNext()) {
                        devices.put(iter.next().getDoSRegistryModel());
                    }
                }
            }
            Iterator<Bridge> bridgeIterator = mBridges.values().iterator();
            while(bridgeIterator.hasNext()) {
                Bridge bridge = bridgeIterator.next();
                JSONArray resArray = new JSONArray();
                try {
                    bridge.searchDevices(resArray);
                    for(int i = 0; i < resArray.length(); i++) {
                        devices.put(resArray.get(i));
                    }
                }
                catch(ConnectorException e) {
                    // One failing bridge is skipped so the others can still report; any other
                    // exception aborts the whole search.
                    continue;
                }
            }
        }
        catch(Exception e) {
            throw new ConnectorException(e.getMessage());
        }
        res.put("devices", devices);
        return res;
    }

    /* (non-Javadoc)
     * @see de.jallator.plugin.nativeconnector.common.Connector#runAction(org.json.JSONArray)
     * args should contain an array at index 2 holding dosId at index 0 and action at index 1
     */
    @Override
    protected JSONObject runAction(JSONArray args) throws JSONException,ConnectorException {
        String dosId, action;
        try {
            dosId = args.getJSONArray(2).getString(0);
            action = args.getJSONArray(2).getString(1);
        }
        catch(JSONException e) {
            throw e;
        }
        Device device = mDevices.get(dosId);
        if(device == null) throw new ConnectorException(200,"Unknown device");
        // Only lock devices support actions, so the cast below holds.
        if(device.getType() != Device.Type.LOCK) throw new ConnectorException(201,"Unsupported device type");
        return runLockAction((LockDevice)device, action, args);
    }

    /**
     * "getState" returns {"state": value}; "setState" takes the integer at args[2][2] and returns
     * null; other action names fall through to error 102.
     */
    private JSONObject runLockAction(LockDevice device, String action, JSONArray args) throws JSONException, ConnectorException {
        if(!device.getReachability()) throw new ConnectorException(203, "Device unreachable");
        try {
            if(action.equals("getState")) {
                JSONObject object = new JSONObject();
                object.put("state",device.getState());
                return object;
            }
            else if(action.equals("setState")) {
                device.setAction(args.getJSONArray(2).getInt(2));
                return null;
            }
        }
        catch(ConnectorException e) {
            // Consecutive failures are counted per device: the first two rethrow the original
            // error, and the third marks the device unreachable, fires the event and throws 203. A
            // JSONException from a bad argument is not counted.
            int errorCount = device.incrementErrorCount();
            if(errorCount >= 3) {
                device.setReachability(false);
                fireReachabilityEvent(device.getDosId(),false);
                throw new ConnectorException(203, "Device unreachable");
            }
            else throw e;
        }
        throw new ConnectorException(102, "Unsupported action: " + action);
    }

    /**
     * No devices having update() operation in Nuki
     * Actual updates are processed by runPeriodicalUpdate()
     */
    @Override
    protected JSONObject update(JSONArray args) throws JSONException,ConnectorException {
        return null;
    }

    @Override
    protected JSONObject getState(JSONArray args) throws JSONException,ConnectorException {
        // args[2][0] is the dosId; an unreachable device fails with 203 instead of returning
        // possibly stale state.
        String dosId = args.getJSONArray(2).getString(0);
        Device device = mDevices.get(dosId);
        if(device == null) throw new ConnectorException(200, "Unknown device");
        if(!device.getReachability()) throw new ConnectorException(203, "Device unreachable");
        return device.getStateJson();
    }

    @Override
    public void onStateChange(JSONObject state) {
        try {
            fireEvent("state", state);
        }
        catch(JSONException e) {
            Log.e(TAG, "Failed to send state event");
        }
    }

    @Override
    public void onReachabilityChange(String dosId, boolean reachability) {
        try {
            fireReachabilityEvent(dosId,reachability);
        }
        catch(JSONException e) {
            Log.e(TAG, "Failed to send reachability event");
        }
    }

    @Override
    public void onServerMessageReceived(String message) {
        Log.d(TAG,message);
        if(message != null) {
            try {
            JSONObject object = new JSONObject(message);
            int nukiId = object.getInt("nukiId");
            int state = object.getInt("state");
            String stateName = object.getString("stateName");
            boolean batteryCritical = object.getBoolean("batteryCritical");
                Iterator<Device> iterator = mDevices.values().iterator();
                while(iterator.hasNext()) {
                    Device device = iterator.next();
                    if(device.getNukiId() != nukiId) continue;
                    // Every device this connector creates is a LockDevice, so the cast holds for a
                    // matching nukiId.
                    LockDevice lockDevice = (LockDevice)device;
                    lockDevice.setState(state);
                    lockDevice.setStateName(stateName);
                    lockDevice.setBatteryCritical(batteryCritical);
                    onStateChange(lockDevice.getStateJson());
                    // A callback proves the lock is reachable; the event fires only when
                    // setReachability reports an actual change.
                    boolean reachabilityChanged = lockDevice.setReachability(true);
                    if(reachabilityChanged) onReachabilityChange(lockDevice.getDosId(), true);
                    // Only the first device with this nukiId is updated.
                    break;
                }
            }
            catch (Exception e) {
                Log.e(TAG, "Failed to handle bridge callback: " + e.getMessage());
            }
        }
    }

    /**
     * With the counter reset before use, runs go 0,1,…,5,0: on run 0 every device updates, and on
     * the other five only devices without a registered callback update. At a 10 second delay,
     * callback devices are refreshed about every sixth run as a fallback.
     */
    protected void runPeriodicalUpdate() {
        if(mUpdateCounter == 6) mUpdateCounter = 0;
        Iterator<Device> iter = mDevices.values().iterator();
        while(iter.hasNext()) {
            Device d = iter.next();
            if(d != null) {
                try {
                    if(!d.isCallbackRegistered() || mUpdateCounter == 0) {
                        d.update();
                    }
                }
                catch(ConnectorException e) {
                    // A failing device is logged and skipped so the rest still update.
                    e.printStackTrace();
                }
            }
        }
        mUpdateCounter++;
    }

    private class UpdateWorker implements Runnable {
        @Override
        public void run() {
            // Serializes updates with reset, which clears the same maps under this lock.
            synchronized (mConnectorLock) {
                runPeriodicalUpdate();
            }
        }
    }

    private boolean initLocalServer() {
        try {
            // The server is shared; it is started only if not yet running, and "nuki" is the name
            // used in the /nuki callback path.
            httpServer = LocalHttpServer.getInstance();
            if (!httpServer.isAlive()) httpServer.start();
            httpServer.addListener("nuki",this);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
