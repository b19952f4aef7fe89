package de.jallator.plugin.nativeconnector.enocean;

import de.jallator.plugin.nativeconnector.common.DeviceStateChangeListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing an EnOcean rocker switch sensor device
 */
public class RockerSwitchSensor extends Device {
	
	private final static String BUTTON_EVENT_UNKNOWN  = "unknown";
	private final static String BUTTON_EVENT_PRESSED  = "pressed";
	private final static String BUTTON_EVENT_RELEASED = "released";

	private final static String BUTTON_ID_A0 = "buttonA0";
	private final static String BUTTON_ID_B0 = "buttonB0";
	private final static String BUTTON_ID_A1 = "buttonAI";
	private final static String BUTTON_ID_B1 = "buttonBI";

	/**
	 * Index 0 is rocker A and index 1 is rocker B; true means the "0" button was pressed last and
	 * false means the "I" button.
	 */
	private boolean[] mRockerSwitchState = { false, false };
	
	/**
	 * Constructor
	 * 
	 * @param dosId DOS device ID of the rocker switch sensor
	 * @param gateway Containing gateway instance
	 * @param deviceId EnOcean rocker switch sensor device ID
	 * @param stateChangeListener State change listener for auto device state updates
	 */
	public RockerSwitchSensor(String dosId, Gateway gateway, String deviceId, DeviceStateChangeListener stateChangeListener) {
		super(dosId, gateway, deviceId, stateChangeListener);
	}

	/**
	 * Get type of the device
	 * 
	 * @return Device type enum
	 */
	public Type getType() {
		return Type.ROCKER_SWITCH_SENSOR;
	}

	/**
	 * Update internal device state (no-op, the state is updated via update(JSONObject))
	 */
	public void update() {
	}

	/**
	 * Update internal device state from given state JSON 
	 */
	@Override
	public void update(JSONObject state) {
		synchronized(mDeviceLock) {
			try {
				JSONArray functions = state.getJSONArray("functions");
				for (int i = 0; i < functions.length(); ++i) {
					JSONObject function = functions.getJSONObject(i);
					
					// Only presses change the state; releases leave the last rocker position as it
					// is.
					if (function.getString("value").equals(BUTTON_EVENT_PRESSED)) {
						if (function.getString("key").equals(BUTTON_ID_A0)) {
							mRockerSwitchState[0] = true;
						}
						else
						if (function.getString("key").equals(BUTTON_ID_A1)) {
							mRockerSwitchState[0] = false;
						}
						else
						if (function.getString("key").equals(BUTTON_ID_B0)) {
							mRockerSwitchState[1] = true;
						}
						else
						if (function.getString("key").equals(BUTTON_ID_B1)) {
							mRockerSwitchState[1] = false;
						}
					}
				}
					
				// Unlike the other devices, every telegram is reported, even when the state did
				// not change.
				mStateChangeListener.onStateChange(getStateJson());
					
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
		state.put("state", new JSONArray(mRockerSwitchState));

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
