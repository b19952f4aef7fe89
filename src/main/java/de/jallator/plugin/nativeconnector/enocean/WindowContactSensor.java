package de.jallator.plugin.nativeconnector.enocean;

import de.jallator.plugin.nativeconnector.common.DeviceStateChangeListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing an EnOcean window contact sensor device
 */
public class WindowContactSensor extends Device {
	
	private final static String CONTACT_STATE_CLOSED  = "closed";
	private final static String CONTACT_STATE_OPEN    = "open";
	private final static String CONTACT_STATE_UNKNOWN = "unknown";

	private String mState;
	
	/**
	 * Constructor
	 * 
	 * @param dosId DOS device ID of the window contact sensor
	 * @param gateway Containing gateway instance
	 * @param deviceId EnOcean window contact sensor device ID
	 * @param stateChangeListener State change listener for auto device state updates
	 */
	public WindowContactSensor(String dosId, Gateway gateway, String deviceId, DeviceStateChangeListener stateChangeListener) {
		super(dosId, gateway, deviceId, stateChangeListener);	
		mState = CONTACT_STATE_UNKNOWN;
	}

	/**
	 * Get type of the device
	 * 
	 * @return Device type enum
	 */
	public Type getType() {
		return Type.WINDOW_CONTACT_SENSOR;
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
			try {
				boolean stateChanged = false;
				
				JSONArray functions = state.getJSONArray("functions");
				for (int i = 0; i < functions.length(); ++i) {
					JSONObject function = functions.getJSONObject(i);
				
					if (function.getString("key").equals("contact")) {
						String value = function.getString("value");

						// The raw value is compared before mapping, so an unrecognised value such as
						// "x" counts as a change every time even though it is stored as "unknown".
						if (!value.equals(mState)) {
							stateChanged = true;
						}
					
						if (value.equals(CONTACT_STATE_CLOSED) || value.equals(CONTACT_STATE_OPEN)) {
							mState = value;
						}
						else {
							mState = CONTACT_STATE_UNKNOWN;
						}
					}
				}
				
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
	 * Retrieve internal device state JSON from last update
	 * 
	 * @throws JSONException Error while generating state JSON
	 */
	@Override
	public JSONObject getStateJson() throws JSONException {
		JSONObject state = new JSONObject();
		
		state.put("dosId", mDosId);
		// Reports true, meaning open, for both "open" and "unknown"; only "closed" gives false.
		state.put("state", !mState.equals(CONTACT_STATE_CLOSED));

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
