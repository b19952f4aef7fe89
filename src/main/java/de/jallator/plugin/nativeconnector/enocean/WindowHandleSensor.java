package de.jallator.plugin.nativeconnector.enocean;

import de.jallator.plugin.nativeconnector.common.DeviceStateChangeListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing an EnOcean window handle sensor device
 */
public class WindowHandleSensor extends Device {
	
	private final static String STATE_CLOSED  = "closed";
	private final static String STATE_OPEN    = "open";
	private final static String STATE_TILTED  = "tilted";
	private final static String STATE_UNKNOWN = "unknown";

	private String mState;
	
	/**
	 * Constructor
	 * 
	 * @param dosId DOS device ID of the window handle sensor
	 * @param gateway Containing gateway instance
	 * @param deviceId EnOcean window handle sensor device ID
	 * @param stateChangeListener State change listener for auto device state updates
	 */
	public WindowHandleSensor(String dosId, Gateway gateway, String deviceId, DeviceStateChangeListener stateChangeListener) {
		super(dosId, gateway, deviceId, stateChangeListener);
		mState = STATE_UNKNOWN;
	}

	/**
	 * Get type of the device
	 * 
	 * @return Device type enum
	 */
	public Type getType() {
		return Type.WINDOW_HANDLE_SENSOR;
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
					
					if (function.getString("key").equals("handle")) {
						String value = function.getString("value");

						// The raw value is compared before mapping, so "up" differs from the
						// stored "tilted" and reports a change on every telegram.
						if (!value.equals(mState)) {
							stateChanged = true;
						}
						
						if (value.equals(STATE_CLOSED) || value.equals(STATE_OPEN)) {
							mState = value;
						}
						else 
						if (value.equals("up")) {
							mState = STATE_TILTED;
						}
						else {
							mState = STATE_UNKNOWN;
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
		// Open, tilted and unknown all count as open; only "closed" gives false. The exact
		// position is in "position".
		state.put("state", !mState.equals(STATE_CLOSED));
		state.put("position", mState);
		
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
