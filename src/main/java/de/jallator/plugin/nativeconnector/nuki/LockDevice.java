/*
 * Models a Nuki lock on a bridge. update polls /lockState and maps the bridge's state code to a
 * smaller set of values. It pushes a state JSON to the listener when anything cached changes.
 * setAction translates an action code, sends it to /lockAction and, without a registered callback,
 * polls again right away. Requests go through a private sendRequest that tracks this lock's
 * reachability and failure count, independently of the bridge's own.
 */
package de.jallator.plugin.nativeconnector.nuki;

import de.jallator.plugin.nativeconnector.common.ConnectorException;
import de.jallator.plugin.nativeconnector.common.HttpClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LockDevice extends Device {

    private int mState;
    private String mStateName;
    private boolean mBatteryCritical;
    /**
     * Swaps action codes 1 and 2 and keeps 3. setAction sends any other code unchanged.
     */
    private HashMap<Integer, Integer> lockActionMap = new HashMap<>();
    private HashMap<Integer, Integer> lockStateMap;
    private int mDefaultTimeout = 10000;

    public LockDevice(String dosId, Bridge bridge, int nukiId, DeviceStateChangeListener stateChangeListener) {
        super(dosId, bridge, nukiId, stateChangeListener);
        lockActionMap.put(1, 2);
        lockActionMap.put(2, 1);
        lockActionMap.put(3, 3);
        // Maps bridge codes as follows: 1 and 2 become 1; 3, 4 and 6 become 2; 5 and 7 become 3;
        // 0, 254 and 255 become -1. Unlisted codes also become -1 in update and setState.
        lockStateMap = new HashMap<>();
        lockStateMap.put(0,-1);
        lockStateMap.put(1,1);
        lockStateMap.put(2,1);
        lockStateMap.put(3,2);
        lockStateMap.put(4,2);
        lockStateMap.put(5,3);
        lockStateMap.put(6,2);
        lockStateMap.put(7,3);
        lockStateMap.put(254,-1);
        lockStateMap.put(255,-1);

    }

    @Override
    public void shutdown() {
    }

    @Override
    public Type getType() {
        return Type.LOCK;
    }

    @Override
    public boolean update() throws ConnectorException {
        try {
            String url = mBridge.getBaseUrl() + "/lockState?token=" + mBridge.getToken() + "&nukiId=" + getNukiId();
            String result = sendRequest(url);
            if (result != null) {
                JSONObject object = new JSONObject(result);
                boolean isSuccess = object.getBoolean("success");
                if (isSuccess) {
                    int state = object.getInt("state");
                    String stateName = object.getString("stateName");
                    boolean batteryCritical = object.getBoolean("batteryCritical");

                    if (lockStateMap.containsKey(state)) {
                        // Example: a reported 6 is stored as 2. A move between bridge codes 3 and
                        // 4 therefore triggers an event only if stateName also differs.
                        state = lockStateMap.get(state);
                    } else {
                        state = -1;
                    }

                    // mStateName starts null, so the first successful poll always counts as a
                    // change and fires an event.
                    if (state != mState || !stateName.equals(mStateName) || batteryCritical != mBatteryCritical) {
                        mState = state;
                        mStateName = stateName;
                        mBatteryCritical = batteryCritical;
                        mStateChangeListener.onStateChange(getStateJson());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ConnectorException(e.getMessage());
        }
        return false;
    }

    public int getState() {
        return mState;
    }

    /**
     * Only after a successful action, and only when the bridge has no callback registered, is the
     * state polled at once. With a callback registered, the new state must arrive through it.
     */
    public void setAction(int action) throws ConnectorException {
        if (lockActionMap.containsKey(action)) {
            action = lockActionMap.get(action);
        }
        try {
            String url = mBridge.getBaseUrl() + "/lockAction?token=" + mBridge.getToken() + "&nukiId=" + getNukiId() + "&action=" + action;
            String result = sendRequest(url);
            if (result != null) {
                JSONObject object = new JSONObject(result);
                boolean isSuccess = object.getBoolean("success");
                if (isSuccess && !isCallbackRegistered()) {
                    update();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ConnectorException(e.getMessage());
        }
    }

    /**
     * Exceptions are rethrown before any reachability bookkeeping. A null response increments the
     * counter and marks the lock unreachable. The listener is told when reachability flips or when
     * the counter reaches 3, and the counter is then reset. Example: while already unreachable,
     * nulls take the count to 1, 2, 3, and the third one re-sends false.
     */
    private String sendRequest(String url) throws ConnectorException {
        String response;
        boolean isReachable = false;
        boolean hasChanged;
        try {
            HttpClient client = new HttpClient(url, mDefaultTimeout, HttpClient.RequestMethod.GET);
            response = client.sendCommand(null);
            if (response != null) {
                isReachable = true;
                resetErrorCount();
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            throw new ConnectorException(e.getMessage());
        }
        if (!isReachable) {
        	incrementErrorCount();
        }
        hasChanged = setReachability(isReachable);
        if (hasChanged || getErrorCount() >= 3) {
        	mStateChangeListener.onReachabilityChange(mDosId, isReachable);
        	resetErrorCount();
        }
        return response;
    }

    /**
     * Applies the same mapping as update but sends no listener event.
     */
    public void setState(int state) {
        mState = (lockStateMap.containsKey(state) ? lockStateMap.get(state) : -1);
    }

    public void setStateName(String stateName) {
        mStateName = stateName;
    }

    public void setBatteryCritical(boolean batteryCritical) {
        mBatteryCritical = batteryCritical;
    }

    public JSONObject getStateJson() throws JSONException {
        JSONObject state = new JSONObject();
        state.put("dosId", mDosId);
        state.put("state", mState);
        state.put("stateName", mStateName);
        state.put("batteryCritical", mBatteryCritical);
        return state;
    }

}
