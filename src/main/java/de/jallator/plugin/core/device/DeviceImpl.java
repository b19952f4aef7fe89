/*
 * Handles the "device" plugin action. It reads a sub-action name from the first argument, runs it
 * against a fresh DeviceInfo or Display bound to the activity, and replies with one JSON object.
 * Successful replies take the form {"type": subAction, "data": value}, with "data" absent for an
 * unrecognised sub-action. Any exception along the way, such as a missing or mistyped argument,
 * becomes an error result carrying the exception message instead.
 */
package de.jallator.plugin.core.device;

import android.app.Activity;

import de.jallator.plugin.core.common.CoreBase;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceImpl extends CoreBase {

    private Activity mActivity = null;

	/**
	 * Keys of the reply object: "type" echoes the requested sub-action and "data" holds its return
	 * value.
	 */
	private final String resultKey = "type";
	private final String resultData = "data";
	
    public DeviceImpl(Activity activity) {
    	mActivity = activity;
    }

    @Override
    public boolean callMethod(final CallbackContext cbk, final JSONArray args) {
        try {
            // args[0] is the sub-action and later indexes hold its parameters; e.g.
            // ["setBrightness", 0.5] yields {"type":"setBrightness","data":true} once the change
            // is posted.
            String action = args.getString(0);

            JSONObject result = new JSONObject();
            result.put(resultKey, action);

            if (action.equals("getLocaleName")) {
                // A new helper is created on every call, so nothing is cached between requests.
                DeviceInfo devInfo = new DeviceInfo(mActivity);
                String localeName = devInfo.getLocaleName();
                
                result.put(resultData, localeName);
            } else if (action.equals("getDeviceName")) {
                DeviceInfo devInfo = new DeviceInfo(mActivity);
                String deviceName = devInfo.getDeviceName();
                
                result.put(resultData, deviceName);
            } else if (action.equals("isTabletDevice")) {
                DeviceInfo devInfo = new DeviceInfo(mActivity);
                boolean isTabletDevice = devInfo.isTabletDevice();
                
                result.put(resultData, isTabletDevice);
            } else if (action.equals("isAppInstalled")) {
                DeviceInfo devInfo = new DeviceInfo(mActivity);
                // Reading index 1 throws when the argument is absent, which ends in sendError
                // rather than a result.
                String sPackage = args.getString(1);
                boolean isAppInstalled = devInfo.isAppInstalled(sPackage);

                result.put(resultData, isAppInstalled);
            } else if (action.equals("playClickSound")) {
                DeviceInfo devInfo = new DeviceInfo(mActivity);
                boolean isPlayed = devInfo.playClickSound();

                result.put(resultData, isPlayed);
            } else if (action.equals("setBrightness")) {
                Display disp = new Display(mActivity);
                // Passed straight to Display with no range check.
                double brightness = args.getDouble(1);
                boolean isSuccess = disp.setBrightness(brightness);
                
                result.put(resultData, isSuccess);
            } else if (action.equals("getBrightness")) {
                Display disp = new Display(mActivity);
                double brightness = disp.getBrightness();
                                
                result.put(resultData, brightness);
            } else if (action.equals("getDeviceId")) {
                DeviceInfo devInfo = new DeviceInfo(mActivity);
                String deviceId = devInfo.getDeviceId();
                                
                result.put(resultData, deviceId);
            } else if (action.equals("setKeepScreenOn")) {
                Display disp = new Display(mActivity);
                boolean state = args.getBoolean(1);
                boolean isSuccess = disp.setKeepScreenOn(state);
                
                result.put(resultData, isSuccess);
            } else if (action.equals("setScreenOrientation")) {
                Display disp = new Display(mActivity);
                String orientation = args.getString(1);
                boolean isSuccess = disp.setScreenOrientation(orientation);
                
                result.put(resultData, isSuccess);
            }
            
            // An unrecognised sub-action still reaches this point and is answered as a success
            // with only the "type" key.
            sendResult(cbk, result);

        } catch (Exception e) {
            sendError(cbk, e.getMessage());
        }

        // Returns true even after an error, because the outcome has already been sent through the
        // callback; CorePlugin hands this value back to Cordova.
        return true;
    }

}
