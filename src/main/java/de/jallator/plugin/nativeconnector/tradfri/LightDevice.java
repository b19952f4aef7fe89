/*
 * Mirrors one light behind a gateway: its state arrives as a JSON payload, either pushed through
 * the CoAP observe callback or pulled by update(), and parseResponse() turns it into a switch
 * flag, an HSV colour and a 0..1 colour temperature. Capability flags learned while parsing decide
 * which keys getStateJson() reports. Setters convert their input to the raw scales and PUT a small
 * JSON body. Apart from setHsv() and setColorTemperature(), which also store their input, the
 * cached values change only when a later parse reports them. Reachability and state changes go out
 * through the DeviceStateChangeListener given at construction.
 */
package de.jallator.plugin.nativeconnector.tradfri;

import android.util.Log;
import android.util.Pair;

import de.jallator.plugin.nativeconnector.common.ConnectorException;
import de.jallator.plugin.nativeconnector.common.DeviceStateChangeListener;
import de.jallator.plugin.nativeconnector.common.color.CieXyz;
import de.jallator.plugin.nativeconnector.common.color.Hsv;

import org.eclipse.californium.core.CoapResponse;
import org.eclipse.californium.core.coap.CoAP.ResponseCode;
import org.eclipse.californium.core.coap.Response;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LightDevice extends Device implements CoapObserveListener {
    /**
     * Makes the first parsed payload report reachability even when setReachability() returns
     * false, so the listener always receives an initial value.
     */
    private boolean mIsDeviceReachabilityStatusSent = false;
    private Hsv mHsvColor = new Hsv(0.0, 0.0 ,0.0);
    private CieXyz mXyzColor = new CieXyz(0.0, 0.0, 0.0);
    private boolean mSwitchState = false;
    private double mColorTemperature = 0.0;
    /**
     * Set by setColorTemperature() and cleared by setHue() and setSaturation(). Parsing never
     * changes it, so colorMode reflects the last of those setters used on this object.
     */
    private boolean mIsTemperatureMode = false;
    /**
     * Feature detection from manufacturer and model runs until it succeeds once. A payload without
     * those fields leaves this false, so the next parse tries again.
     */
    private boolean mFeaturesInitialized = false;
    private boolean mIsIkea = false;
    /**
     * These capability flags are only ever set to true while parsing and are never cleared.
     * getStateJson() includes a key once its flag has been set.
     */
    private boolean mHasBrightness = false;
    private boolean mHasTemperature = false;
    private boolean mHasColor = false;

    public LightDevice(String dosId, Gateway gateway, String path, DeviceStateChangeListener stateChangeListener) {
        super(dosId, gateway, path, stateChangeListener);

        // Observation starts here only when the gateway is already reachable; otherwise it waits
        // for reconnect().
        if (gateway.getReachability()) {
            gateway.initObserve(mPath, this);
        }
    }

    /**
     * Registers the observe on the gateway again; the network-change worker calls this after
     * update() has succeeded.
     */
    @Override
    public void reconnect() {
        mGateway.initObserve(mPath, this);
    }

    /**
     * Stops the observe for this path; deactivateForDos() calls this before it drops the device
     * from its map.
     */
    @Override
    public void shutdown() {
        mGateway.shutdownObserve(mPath);
    }

    @Override
    public Type getType() {
        return Type.LIGHT;
    }

    /**
     * Returns true only when a 2.05 Content answer was parsed without a JSON error. A null
     * response, any other code, malformed JSON or an interrupt is logged and yields false.
     */
    @Override
    public boolean update() {
        boolean updated = false;

        try {
            Response response = mGateway.sendRequest(Gateway.RequestMethod.GET, mPath, null);
            if (response == null) {
                Log.e("TradfriConnector", "Update failed: Request error");
            }
            else if (response.getCode() != ResponseCode.CONTENT) {
                Log.e("TradfriConnector", "Update failed: Response code " + response.getCode().toString());
            }
            else {
                parseResponse(response.getPayloadString());
                updated = true;
            }
        } catch (JSONException e) {
            Log.e("TradfriConnector", "Update failed: " + e.getMessage());
        } catch (InterruptedException e) {
            Log.e("TradfriConnector", "Update failed: " + e.getMessage());
        }

        return updated;
    }

    /**
     * A missing or mistyped required key (9019, 3311, its first element, 5850) throws
     * JSONException out to the caller. Optional keys are read in their own try blocks, so their
     * absence only leaves defaults.
     */
    private void parseResponse(String response) throws JSONException {
        JSONObject info = new JSONObject(response);
        int reachability = info.getInt("9019");
        boolean isReachable ;
        if (reachability == 1) {
            isReachable = true;
        } else {
            isReachable = false;
        }
        // Reachability is stored and reported before anything else is read, so an unreachable
        // light still produces its event even though the rest of the payload is skipped.
        if (setReachability(isReachable) || !mIsDeviceReachabilityStatusSent) {
            mStateChangeListener.onReachabilityChange(getDosId(), getReachability());
            mIsDeviceReachabilityStatusSent = true;
        }

        if (isReachable) {
            if (!mFeaturesInitialized) {
                try {
                    // Manufacturer and model come from the object under key 3. A matching
                    // manufacturer prefix stops the x/y check below from marking the light
                    // colour-capable, so for those lights colour depends on the exact model match.
                    String manufacturer = info.getJSONObject("3").getString("0");
                    if (manufacturer.startsWith("IKEA")) {
                        mIsIkea = true;
                    }
                    String model = info.getJSONObject("3").getString("1");
                    if (model.equals("TRADFRI bulb E27 CWS opal 600lm")) {
                        mHasColor = true;
                    }
                    mFeaturesInitialized = true;
                } catch (JSONException e) {}
            }

            // Brightness is reported as 0..254, color coordinates as 0..65535
            JSONArray lightInfoArr = info.getJSONArray("3311");
            JSONObject lightInfo = lightInfoArr.getJSONObject(0);
            // Example: a raw 127 becomes 127 / 254 = 0.5. If the key is missing, brightness stays
            // 0.0 and the flag keeps its previous value.
            double brightness = 0.0;
            try {
                brightness = lightInfo.getDouble("5851") / 254.0;
                mHasBrightness = true;
            } catch (Exception ex) {}
            boolean switchState;
            // A value of 1 means on and any other number means off.
            if (lightInfo.getInt("5850") == 1) {
                switchState = true;
            }
            else {
                switchState = false;
            }
            double colorX = 0.0;
            double colorY = 0.0;
            // Both x and y must parse before the flags are set; if 5710 is missing, colorX is
            // already scaled but colorY stays 0. Example: 32768 / 65535 ≈ 0.5.
            try {
                colorX = lightInfo.getInt("5709") / 65535.0;
                colorY = lightInfo.getInt("5710") / 65535.0;
                mHasTemperature = true;
                if (!mIsIkea) {
                    mHasColor = true;
                }
            } catch (JSONException e) { }

            // The old brightness is captured before mHsvColor is replaced so the change test can
            // compare against it. The new V is then overwritten with the parsed brightness, so V
            // equals the scaled raw value rather than what the colour conversion produced.
            double oldBrightness = mHsvColor.getV();
            Hsv newHsv = CieXyz.createFromXy(colorX, colorY, brightness).toRgb().toHsv();
            newHsv.setV(brightness);
            boolean stateChanged;
            if (oldBrightness != brightness || mSwitchState != switchState || !mHsvColor.equals(newHsv)) {
                stateChanged = true;
            }
            else {
                stateChanged = false;
            }
            mHsvColor = newHsv;
            mSwitchState = switchState;

            // Maps 2200 K..4000 K onto 0..1 without clamping. For example, 2700 K gives (2700 −
            // 2200) / 1800 ≈ 0.278, while 2000 K would give about −0.111. A NaN or infinite result
            // is stored as 0.0. Temperature is not part of the change test; it follows from the
            // same x/y that feed the HSV comparison.
            double temp = CieXyz.xyToColorTemperature(colorX, colorY);
            if (!(Double.isNaN(temp) || Double.isInfinite(temp))) {
                mColorTemperature = (temp - 2200.0) / 1800;
            }
            else {
                mColorTemperature = 0.0;
            }

            // Fired after the fields are assigned, so getStateJson() reports the new values.
            if (stateChanged) {
                mStateChangeListener.onStateChange(getStateJson());
            }
        }
    }

// Light device operations

    public boolean getSwitchState() {
        return mSwitchState;
    }

    /**
     * Sends 1 or 0 under 5850. The cached switch state is not changed here; it follows from the
     * next parse.
     */
    public void setSwitchState(boolean value) throws ConnectorException {
        int rawVal;
        if (value) {
            rawVal = 1;
        }
        else {
            rawVal = 0;
        }

        String payload = "{\"3311\":[{\"5850\":"+rawVal+"}]}";

        try {
            Response response = mGateway.sendRequest(Gateway.RequestMethod.PUT, mPath, payload);
            if (response == null) {
                throw new ConnectorException(210, "Update failed: Request error");
            }
        }
        catch (Exception ex) {
            // Every failure in the try block, the null-response case included, reaches the caller
            // as code 211. runLightAction() counts these failures toward marking the device
            // unreachable.
            throw new ConnectorException(211, "setSwitchState failed: " + ex.getMessage());
        }
    }

    public double getHue() {
        return mHsvColor.getH();
    }

    /**
     * Starts from a copy of the cached HSV so that only the hue differs, then converts it to x/y
     * and sends just the two scaled coordinates. Brightness is not sent, and mHsvColor is not
     * updated here.
     */
    public void setHue(double h) throws ConnectorException {
        mIsTemperatureMode = false;
        Hsv newHsv = new Hsv(mHsvColor);
        newHsv.setH(h);
        Pair<Double, Double> xy = newHsv.toRgb().toCieXyz().toXy();
        // Truncating cast: x = 0.3 gives (int) 19660.5 = 19660.
        int colorX = (int) (xy.first.doubleValue() * 65535.0);
        int colorY = (int) (xy.second.doubleValue() * 65535.0);
        CieXyz reverseXyz = CieXyz.createFromXy(xy.first, xy.second, newHsv.getV());
        reverseXyz.toRgb();

        String payload = "{\"3311\":[{\"5709\":"+colorX+", \"5710\":"+colorY+"}]}";
        try {
            Response response = mGateway.sendRequest(Gateway.RequestMethod.PUT, mPath, payload);
            if (response == null) {
                throw new ConnectorException(210, "Update failed: Request error");
            }
        }
        catch (Exception ex) {
            throw new ConnectorException(212, "setHue failed: " + ex.getMessage());
        }
    }

    public double getSaturation() {
        return mHsvColor.getS();
    }

    /**
     * Follows the same path as setHue() with the saturation replaced. Failures arrive as code 212.
     */
    public void setSaturation(double s) throws ConnectorException {
        mIsTemperatureMode = false;
        Hsv newHsv = new Hsv(mHsvColor);
        newHsv.setS(s);
        Pair<Double, Double> xy = newHsv.toRgb().toCieXyz().toXy();
        int colorX = (int) (xy.first.doubleValue() * 65535.0);
        int colorY = (int) (xy.second.doubleValue() * 65535.0);

        String payload = "{\"3311\":[{\"5709\":"+colorX+", \"5710\":"+colorY+"}]}";
        try {
            Response response = mGateway.sendRequest(Gateway.RequestMethod.PUT, mPath, payload);
            if (response == null) {
                throw new ConnectorException(210, "Update failed: Request error");
            }
        }
        catch (Exception ex) {
            throw new ConnectorException(212, "setSaturation failed: " + ex.getMessage());
        }
    }

    public double getBrightness() {
        return mHsvColor.getV();
    }

    /**
     * Scales 0..1 to the raw 0..254 by truncation, so 0.5 gives 127 and 1.0 gives 254. The input
     * is not clamped.
     */
    public void setBrightness(double v) throws ConnectorException {
        int rawVal = (int) (254.0 * v);
        String payload = "{\"3311\":[{\"5851\":"+rawVal+"}]}";

        try {
            Response response = mGateway.sendRequest(Gateway.RequestMethod.PUT, mPath, payload);
            if (response == null) {
                throw new ConnectorException(210, "Update failed: Request error");
            }
        }
        catch (Exception ex) {
            throw new ConnectorException(212, "setBrightness failed: " + ex.getMessage());
        }
    }

    /**
     * The last parsed or set colour temperature, 0..1 for 2200 K..4000 K.
     */
    public double getColorTemperature() {
        return mColorTemperature;
    }

    public void setColorTemperature(double t) throws ConnectorException {
        mIsTemperatureMode = true;
        // Inverse of the mapping in parseResponse(): t = 0.5 gives 2200 + 1800 × 0.5 = 3100 K.
        // That value is converted to x/y and sent scaled to 0..65535.
        double kelvin = 2200.0 + 1800.0 * t;
        Pair<Double, Double> xy = CieXyz.colorTemperatureToXy(kelvin);
        int colorX = (int) (65535.0 * xy.first.doubleValue());
        int colorY = (int) (65535.0 * xy.second.doubleValue());

        String payload = "{\"3311\":[{\"5709\":"+colorX+", \"5710\":"+colorY+"}]}";
        try {
            Response response = mGateway.sendRequest(Gateway.RequestMethod.PUT, mPath, payload);
            if (response == null) {
                throw new ConnectorException(210, "Update failed: Request error");
            }
            // Stored once the gateway has answered, so a failed request leaves the old value.
            mColorTemperature = t;
        }
        catch (Exception ex) {
            throw new ConnectorException(212, "setColorTemperature failed: " + ex.getMessage());
        }
    }

    public Hsv getHsv() {
        return mHsvColor;
    }

    /**
     * Sends brightness and both colour coordinates in one PUT. The given object is stored as the
     * cached colour before the request is sent.
     */
    public void setHsv(Hsv hsv) throws ConnectorException {
        mHsvColor = hsv;
        Pair<Double, Double> xy = mHsvColor.toRgb().toCieXyz().toXy();
        int colorX = (int) (xy.first.doubleValue() * 65535.0);
        int colorY = (int) (xy.second.doubleValue() * 65535.0);
        int v = (int) (254.0 * mHsvColor.getV());

        String payload = "{\"3311\":[{\"5851\":"+v+", \"5709\":"+colorX+", \"5710\":"+colorY+"}]}";
        try {
            Response response = mGateway.sendRequest(Gateway.RequestMethod.PUT, mPath, payload);
            if (response == null) {
                throw new ConnectorException(210, "Update failed: Request error");
            }
        }
        catch (Exception ex) {
            throw new ConnectorException(212, "setBrightness failed: " + ex.getMessage());
        }
    }

    /**
     * dosId and state are always present. Brightness, colorTemperature and hue/saturation appear
     * only once parsing has set the matching flag. colorMode is "ct" after setColorTemperature()
     * and "hs" otherwise, and it is left out for a light with no colour flag that was never put
     * into temperature mode.
     */
    @Override
    public JSONObject getStateJson() throws JSONException {
        JSONObject state = new JSONObject();

        state.put("dosId", mDosId);
        state.put("state", mSwitchState);
        if (mHasBrightness) {
            state.put("brightness", mHsvColor.getV());
        }
        if (mHasTemperature) {
            state.put("colorTemperature", mColorTemperature);
        }
        if (mHasColor) {
            state.put("hue", mHsvColor.getH());
            state.put("saturation", mHsvColor.getS());
        }
        if (mIsTemperatureMode || mHasColor) {
            state.put("colorMode", mIsTemperatureMode ? "ct" : "hs");
        }

        return state;
    }

    // Interface methods

    @Override
    public void onCoapNotification(CoapResponse response) {
        try {
            // Same gate on a 2.05 (Content) answer as update(). Any exception is logged here, so it is
            // never thrown back into the observe callback.
            if (response.getCode() != ResponseCode.CONTENT) {
                Log.e("TradfriConnector", "Notification error. Response code " + response.getCode().toString());
            } else {
                // Reads the text of the CoapResponse wrapper, where update() reads the payload
                // string of the raw Response; both hand parseResponse() the same JSON.
                parseResponse(response.getResponseText());
            }
        }
        catch (JSONException ex) {
            Log.e("TradfriConnector", "Error parsing notification");
        }
        catch (Exception ex) {
            Log.e("TradfriConnector", "Error: " + ex.getMessage());
        }
    }

    /**
     * Only logs. Observation is not restarted and reachability is left as it was; restarting is
     * left to reconnect().
     */
    @Override
    public void onCoapError() {
        Log.e("TradfriConnector", "Observe error");
    }
}
