package de.jallator.plugin.nativeconnector.enocean;

import de.jallator.plugin.nativeconnector.common.DeviceStateChangeListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing an EnOcean switch actor device
 */
public class SwitchActor extends Device {

	private boolean mSwitchState;
	private boolean mLocalControlState;
	
	/**
	 * Constructor
	 * 
	 * @param dosId DOS device ID of the switch
	 * @param gateway Containing gateway instance
	 * @param deviceId EnOcean switch device ID
	 * @param stateChangeListener State change listener for auto device state updates
	 */
	public SwitchActor(String dosId, Gateway gateway, String deviceId, DeviceStateChangeListener stateChangeListener) {
		super(dosId, gateway, deviceId, stateChangeListener);
		mSwitchState = false;
		mLocalControlState = false;
	}

	/**
	 * Get type of the device
	 * 
	 * @return Device type enum
	 */
	public Type getType() {
		return Type.SWITCH_ACTOR;
	}

	/**
	 * Update internal device state
	 * 
	 * Sends a REST request to the gateway and updates the state of the device
	 */
	public void update() {
		synchronized(mDeviceLock) {
			try {
				String res = mGateway.sendRequest("/devices/" + mDeviceId + "/state");
            	JSONObject resObj = new JSONObject(res);

            	JSONObject state = resObj.getJSONObject("state");
            	
				// Runs the same parsing as streamed telegrams, so a poll and a push share one
				// state path.
				update(state);
	        }
	        catch (Exception e) {
	        	incrementErrorCount();
	        }
		}
	}
	
	/**
	 * Update internal device state from given state JSON 
	 */
	@Override
	public void update(JSONObject state) {
		synchronized(mDeviceLock) {
			boolean stateChanged = false;
	
			try {
				JSONArray functions = state.getJSONArray("functions");
				for (int i = 0; i < functions.length(); ++i) {
					JSONObject function = functions.getJSONObject(i);
					
					// Any value other than "on", including "unknown", is stored as off.
					if (function.getString("key").equals("switch")) {
						String value = function.getString("value");
						boolean oldVal = mSwitchState;
						mSwitchState = value.equals("on");
						if (mSwitchState != oldVal) {
							stateChanged = true;
						}
					}
					else
					if (function.getString("key").equals("localControl")) {
						String value = function.getString("value");
						boolean oldVal = mLocalControlState;
						mLocalControlState = value.equals("on");
						if (mLocalControlState != oldVal) {
							stateChanged = true;
						}
					}		
				}
				
				// Listeners are notified only when switch or local control actually flips; the
				// error count and reachability are refreshed either way.
				if (stateChanged) {
					mStateChangeListener.onStateChange(getStateJson());
				}
				
				resetErrorCount();
			    notifyDeviceReachability(true);
			}
			catch (Exception e) {
				incrementErrorCount();
			}
		}
	}

	/**
	 * Get current switch state
	 * 
	 * @return True if switch is turned on 
	 */
	public boolean getSwitchState() {
		return mSwitchState;
	}

	/**
	 * Set new switch state
	 * 
	 * @param value New switch state (true for on)
	 */
	public void setSwitchState(boolean value) {
        try {
    		// The body mirrors the shape of the state JSON that update(JSONObject) reads, with a
    		// single "switch" function.
    		String body = "{\"state\":{\"functions\": [{\"key\": \"switch\", \"value\": \"" + (value ? "on" : "off") + "\"}]}}";
    		
    		String res = mGateway.sendRequest(Gateway.RequestMethod.PUT, "/devices/" + mDeviceId + "/state", body);
            // The local switch state is not changed here; it follows only from a later update or a
            // streamed telegram.
            if (res == null) {
            	incrementErrorCount();
            }
        }
        catch (Exception e) {
        	incrementErrorCount();
        }
	}
	
	/**
	 * Retrieve internal device state JSON from last update
	 * 
	 * @throws JSONException Error while generating state JSON
	 */
	@Override
	public JSONObject getStateJson() throws JSONException {
		JSONObject state = new JSONObject();
		
		state.put("dosId", mDosId);
		state.put("state", mSwitchState);
		state.put("localControl", mLocalControlState);

		return state;
	}	
	
	/**
	 * Reconnect to the device (currently not implemented)
	 */
	public void reconnect() {

	}
	
	/**
	 * Shutdown device
	 */
	public void shutdown() {

	}

}
