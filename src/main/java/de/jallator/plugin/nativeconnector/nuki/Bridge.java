/*
 * Talks to a Nuki bridge over HTTP GET with a token-bearing query string. It fetches the token,
 * lists devices for a caller-supplied registry array, and adds or removes its callback URL on the
 * bridge. It also shuts down the Device objects handed to it. Every request goes through
 * sendRequest, which tracks the bridge's reachability and a count of consecutive null responses.
 * When that count reaches 3, each registered device is told through its listener. The token must
 * be obtained before the callback and device-list calls, which silently do nothing while it is
 * null.
 */
package de.jallator.plugin.nativeconnector.nuki;

import android.util.Log;

import de.jallator.plugin.nativeconnector.common.ConnectorException;
import de.jallator.plugin.nativeconnector.common.HttpClient;
import de.jallator.plugin.nativeconnector.nuki.models.NukiDevice;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Bridge {
    private final String TAG = Bridge.class.getSimpleName();
    private String mBaseUrl;
    private String mToken;
    private int mBridgeId;
    private boolean mIsReachable;
    /**
     * Devices added through addDevice. shutdown and the error-limit notification iterate this
     * list, but searchDevices never adds to it.
     */
    private ArrayList<Device> mDevices;
    private String mCallbackUrl;
    private boolean mIsCallbackRegistered;
    private long lastReconnect;
    /**
     * Counts consecutive null responses. Any non-null response resets it, and so does reaching 3.
     */
    private int mErrorCount = 0;
    /**
     * Timeout passed to every HttpClient this bridge creates.
     */
    private int mDefaultTimeout = 30000;

    /**
     * Makes no network call. The bridge starts unreachable, with no callback registered and an
     * empty device list.
     */
    public Bridge(String baseUrl, int id, String token, String callbackUrl) throws IOException, ConnectorException {
        this.mBaseUrl = baseUrl;
        this.mBridgeId = id;
        this.mToken = token;
        this.mDevices = new ArrayList<>();
        this.mIsReachable = false;
        this.mCallbackUrl = callbackUrl;
        this.lastReconnect = 0;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public String getToken() {
        return mToken;
    }

    /**
     * Shuts down each device, then removes the callback from the bridge. An exception at any step
     * is only printed and skips the remaining steps.
     */
    public void shutdown() {
        try {
            // shutdown all devices
            for (Device d : mDevices) {
                d.shutdown();
            }
            deregisterCallbackUrl();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestToken() throws ConnectorException {
        Log.d(TAG, "Requesting Token...");
        // Clearing first means a null response or success=false leaves the token null, so the
        // token-dependent calls that follow return early.
        mToken = null;
        try {
            String url = mBaseUrl + "/auth";
            String response = sendRequest(url);
            if (response != null) {
                JSONObject object = new JSONObject(response);
                boolean isSuccess = object.getBoolean("success");
                if (isSuccess) {
                    String token = object.getString("token");
                    mToken = token;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ConnectorException(e.getMessage());
        }
    }

    /**
     * Does nothing when there is no callback URL or no token. If the bridge already lists a url
     * equal to ours ignoring case, it only sets the flag. Otherwise it sends the UTF-8 encoded URL
     * to /callback/add, and the flag takes the response's success value. A null response leaves
     * the flag unchanged.
     */
    public void registerCallbackUrl() throws ConnectorException {
        Log.d(TAG, "Registering callback...");
        if ((mCallbackUrl == null) || (mToken == null)) {
            return;
        }
        try {
            // check if callback already exists
            JSONArray callbackArray = getCallbackList();
            for (int i = 0; i < callbackArray.length(); i++) {
                JSONObject callbackObj = callbackArray.getJSONObject(i);
                String registeredUrl = callbackObj.getString("url");
                if (mCallbackUrl.equalsIgnoreCase(registeredUrl)) {
                    mIsCallbackRegistered = true;
                    return;
                }
            }
            // register new callback
            String url = mBaseUrl + "/callback/add?token=" + mToken + "&url=" + URLEncoder.encode(mCallbackUrl, "UTF-8");
            String response = sendRequest(url);
            if (response != null) {
                JSONObject object = new JSONObject(response);
                boolean isSuccess = object.getBoolean("success");
                mIsCallbackRegistered = isSuccess;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ConnectorException(e.getMessage());
        }
    }

    /**
     * Removes only the first listed callback whose url matches ignoring case, using its id. A
     * successful removal clears the flag. If nothing matches, no request is sent and the flag
     * keeps its value.
     */
    public void deregisterCallbackUrl() throws ConnectorException {
        Log.d(TAG, "Deregistering callback...");
        if ((mCallbackUrl == null) || (mToken == null)) {
            return;
        }
        try {
            // check if callback already exists
            JSONArray callbackArray = getCallbackList();
            for (int i = 0; i < callbackArray.length(); i++) {
                JSONObject callbackObj = callbackArray.getJSONObject(i);
                String registeredUrl = callbackObj.getString("url");
                if (mCallbackUrl.equalsIgnoreCase(registeredUrl)) {
                    int id = callbackObj.getInt("id");
                    // remove callback
                    String url = mBaseUrl + "/callback/remove?token=" + mToken + "&id=" + id;
                    String response = sendRequest(url);
                    if (response != null) {
                        JSONObject object = new JSONObject(response);
                        boolean isSuccess = object.getBoolean("success");
                        mIsCallbackRegistered = !isSuccess;
                    }
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ConnectorException(e.getMessage());
        }
    }

    /**
     * Returns an empty array on any failure, on a null response, or when the response has no
     * "callbacks" key. Callers then see no registered callbacks.
     */
    private JSONArray getCallbackList() {
        JSONArray array = new JSONArray();
        try {
            String url = mBaseUrl + "/callback/list?token=" + mToken;
            String response = sendRequest(url);
            if (response != null) {
                JSONObject object = new JSONObject(response);
                if (object.has("callbacks")) {
                    array = object.getJSONArray("callbacks");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    public boolean isCallbackRegistered() {
        return mIsCallbackRegistered;
    }

    /**
     * Appends one registry model per device returned by /list to the caller's array. Each device
     * is first stamped with this bridge's base URL and id. Parse and transport errors become
     * ConnectorException.
     */
    public void searchDevices(JSONArray res) throws ConnectorException {
        if (mToken == null) {
            return;
        }
        try {
            String url = mBaseUrl + "/list?token="+mToken;
            String response = sendRequest(url);
            if (response != null) {
                List<NukiDevice> devices = ResponseParser.parseDevices(response);
                if (devices != null) {
                    for (NukiDevice device : devices) {
                        device.setBaseUrl(getBaseUrl());
                        device.setBridgeId(mBridgeId);
                        res.put(device.getDoSRegistryModel());
                    }
                }
            }
        } catch (Exception e) {
            throw new ConnectorException(e.getMessage());
        }
    }

    public void addDevice(Device device) {
        mDevices.add(device);
    }

    public ArrayList<Device> getDevices() {
        return mDevices;
    }

    /**
     * A non-null /info body returns true, and sendRequest has already set the reachable flag. A
     * null body returns false and counts toward the error limit, but does not clear the flag here.
     */
    public boolean checkReachability() throws ConnectorException {
        try {
            String url = mBaseUrl + "/info?token="+mToken;
            String response = sendRequest(url);
            if (response != null) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ConnectorException(e.getMessage());
        }
        return false;
    }

    public boolean getReachability() {
        return mIsReachable;
    }

    /**
     * Returns true only on an actual change. For example, false to true gives true, and true to
     * true gives false.
     */
    public boolean setReachability(boolean isReachable) {
        boolean hasChanged = (mIsReachable != isReachable);
        mIsReachable = isReachable;
        return hasChanged;
    }

    /**
     * A non-null body marks the bridge reachable and resets the count; a null body increments it.
     * Exceptions are rethrown as ConnectorException without touching the count.
     */
    private String sendRequest(String url) throws ConnectorException {
        String response;
        try {
            HttpClient client = new HttpClient(url, mDefaultTimeout, HttpClient.RequestMethod.GET);
            response = client.sendCommand(null);
            if (response != null) {
                setReachability(true);
                resetErrorCount();
            } else {
                incrementErrorCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ConnectorException(e.getMessage());
        }
        return response;
    }

    private void notifyDeviceReachability() {
        for (Device device : mDevices) {
            // Passes false as the listener's second argument for each device.
            device.notifyDeviceReachability(false);
        }
    }

    /**
     * Example: three null responses in a row take the count to 1, 2, 3. At 3 every device is
     * notified and the count returns to 0. A non-null response in between restarts it at 0.
     */
    private void incrementErrorCount() {
        mErrorCount++;
        if (mErrorCount >= 3) {
            notifyDeviceReachability();
            resetErrorCount();
        }
    }

    private void resetErrorCount() {
        mErrorCount = 0;
    }

    public enum RequestMethod {GET, PUT, POST}
}
