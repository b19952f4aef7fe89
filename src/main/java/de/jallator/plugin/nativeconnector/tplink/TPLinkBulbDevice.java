/*
 * Models a colour bulb reached through a TPLinkClient. Each setter turns its 0..1 value into the
 * bulb's integer range, puts it in a map and sends it as a lighting-service JSON command. update
 * sends the superclass status command instead. Replies come back as text into parseResponse, which
 * refreshes the cached switch state, HSV colour and colour temperature that the getters and
 * getStateJson report. setHsv is the only setter that changes the cached colour directly, and the
 * hue, saturation, HSV and temperature setters also flip the colour-mode flag.
 */
package de.jallator.plugin.nativeconnector.tplink;

import android.util.Log;

import de.jallator.plugin.nativeconnector.common.ConnectorException;
import de.jallator.plugin.nativeconnector.common.DeviceStateChangeListener;
import de.jallator.plugin.nativeconnector.common.color.CieXyz;
import de.jallator.plugin.nativeconnector.common.color.Hsv;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TPLinkBulbDevice extends TPLinkDevice
{
    private String TAG = this.getClass().getSimpleName();

    /**
     * Brightness and saturation are sent as 0..100 and hue as 0..360, so a value of 0.5 becomes 50
     * or 180.
     */
    private final double SCALE_FACTOR_BRIGHTNESS = 100.0;

    private final double SCALE_FACTOR_HUE = 360.0;

    private final double SCALE_FACTOR_SATURATION = 100.0;

    /**
     * A colour temperature fraction t maps to 2200 + 1800·t device units, so 0 gives 2200, 0.5
     * gives 3100 and 1 gives 4000.
     */
    private final double SCALE_FACTOR_COLOR_TEMP_BASE = 2200.0;

    private final double SCALE_FACTOR_COLOR_TEMP = 1800.0;

    /**
     * Absolute System.currentTimeMillis value until which isReceiverLocked returns true, and 0
     * means unlocked.
     */
    private long mTcpReceiverPauseTime;

    private long mTcpReceiverPauseInterval = 1000;

    /** The current HSV color. */
    private Hsv mHsvColor = new Hsv(0d, 0d, 0d);

    private CieXyz mXyzColor = new CieXyz(0d, 0d, 0d);

    /** Switch state of the bulb. */
    private boolean mSwitchState = false;

    /** The current color temperature of the bulb. */
    private double mColorTemperature = 0d;

    /**
     * Set true by setColorTemperature and false by the hue, saturation and HSV setters. It is not
     * read back from replies, and it picks "ct" or "hs" in getStateJson.
     */
    private boolean mIsTemperatureMode = false;


    private boolean mFeaturesInitialized = false;

    /** Indicates if the device has brightness values. */
    private boolean mHasBrightness = true;

    /** Indicates if the device has color temperature values. */
    private boolean mHasTemperature = true;

    /** Indicates if the device has color values. */
    private boolean mHasColor = true;

    /**
     * The client keeps a single listener, so the device most recently constructed on a shared
     * client is the one whose handler receives its messages.
     */
    public TPLinkBulbDevice(String dosId, TPLinkClient client, DeviceStateChangeListener deviceStateChangeListener)
    {
        super(dosId, client, deviceStateChangeListener);

        // Register for connection hub callback messages
        mClient.setDeviceListener(new DeviceConnectionResponseHandler());
    }

    @Override
    public String getType()
    {
        return DEVICE_TYPE_BULB;
    }

    @Override
    public JSONObject getStateJson() throws JSONException
    {
        JSONObject state = new JSONObject();

        state.put("dosId", mDosId);
        state.put("deviceType", DEVICE_TYPE_BULB);
        state.put("state", mSwitchState);

        // Brightness is reported from the V channel of the cached HSV colour.
        if (mHasBrightness)
            state.put("brightness", mHsvColor.getV());
        if (mHasTemperature)
            state.put("colorTemperature", mColorTemperature);
        if (mHasColor)
        {
            state.put("hue", mHsvColor.getH());
            state.put("saturation", mHsvColor.getS());
        }
        if (mIsTemperatureMode || mHasColor)
        {
            state.put("colorMode", mIsTemperatureMode ? "ct" : "hs");
        }

        return state;
    }

    @Override
    public void shutdown()
    {
        mClient.shutdown();
    }

    @Override
    public void parseResponse(String response)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            parseResponse(jsonObject);
        }
        catch (org.json.JSONException e)
        {
            Log.d(TAG, "JSON error: " + e.getMessage());
        }
        catch (Exception e)
        {
            Log.d(TAG, "Parse error: " + e.getMessage());
        }
    }

    /**
     * Two reply shapes are accepted: a sysinfo reply with system.get_sysinfo.light_state, and a
     * lighting-service reply with transition_light_state. Any other reply leaves lightState null
     * and changes nothing.
     */
    private void parseResponse(JSONObject response) throws JSONException
    {
        JSONObject lightState = null;

        if (response.has("system"))
        {
            JSONObject system = response.getJSONObject("system");
            if (system.has("get_sysinfo"))
            {
                JSONObject sysInfo = system.getJSONObject("get_sysinfo");
                // getJSONObject throws if light_state is absent, and the string overload catches
                // that.
                lightState = sysInfo.getJSONObject("light_state");
            }
        }
        else if (response.has("smartlife.iot.smartbulb.lightingservice"))
        {
            JSONObject service = response.getJSONObject("smartlife.iot.smartbulb.lightingservice");
            lightState = service.getJSONObject("transition_light_state");
        }

        if (lightState != null)
        {
            int onOff = lightState.getInt("on_off");

            mSwitchState = (onOff == 1);

            // When the bulb is off only the switch state is updated, and the colour and
            // temperature keep their last values.
            if (mSwitchState)
            {
                int hue = lightState.getInt("hue");
                int saturation = lightState.getInt("saturation");
                int brightness = lightState.getInt("brightness");
                int colorTemp = lightState.getInt("color_temp");

                double h = hue / SCALE_FACTOR_HUE;
                double s = saturation / SCALE_FACTOR_SATURATION;
                double v = brightness / SCALE_FACTOR_BRIGHTNESS;
                double useColorTemp = 0d;
                // If color temp is greater then lower boundary use it. Otherwise set to zero.
                if (colorTemp > SCALE_FACTOR_COLOR_TEMP_BASE)
                {
                    // For example, color_temp 3100 gives (3100 − 2200) / 1800 = 0.5. A value of 0
                    // (colour mode) or 2200 or below stays 0, and 4500 gives about 1.28, which is
                    // clamped to 1 below.
                    useColorTemp = (colorTemp - SCALE_FACTOR_COLOR_TEMP_BASE) / SCALE_FACTOR_COLOR_TEMP;
                }

                // Make sure color temperature cannot be greater than 1.
                if (useColorTemp > 1)
                {
                    useColorTemp = 1;
                }

                mHsvColor = new Hsv(h, s, v);
                mColorTemperature = useColorTemp;

                mHasBrightness = true;
                mHasTemperature = true;
                mHasColor = true;
            }
        }
    }


    public boolean getSwitchState()
    {
        return mSwitchState;
    }

    /**
     * Sets the switch state.
     *
     * @param value the new switch state
     */
    public void setSwitchState(boolean value) throws ConnectorException
    {
        int onOff = value ? 1 : 0;

        HashMap<String, Integer> map = new HashMap<>();
        map.put("on_off", onOff);

        // Clears any receiver lock before sending, so isReceiverLocked reports false right after a
        // switch command.
        setReceiverLocked(false);
        sendRequest(map);
    }

    public double getHue()
    {
        return mHsvColor.getH();
    }

    public void setHue(double h) throws ConnectorException
    {
        mIsTemperatureMode = false;

        // The cast truncates, so h = 0.999 gives 359. color_temp 0 and on_off 1 are sent along, so
        // a hue change leaves temperature mode and turns the bulb on.
        int rawVal = (int)(h * SCALE_FACTOR_HUE);

        HashMap<String, Integer> map = new HashMap<>();
        map.put("hue", rawVal);
        map.put("color_temp", 0);
        map.put("on_off", 1);

        sendRequest(map);
    }

    public double getSaturation()
    {
        return mHsvColor.getS();
    }

    public void setSaturation(double s) throws ConnectorException
    {
        mIsTemperatureMode = false;

        int rawVal = (int)(s * SCALE_FACTOR_SATURATION);

        HashMap<String, Integer> map = new HashMap<>();
        map.put("saturation", rawVal);
        map.put("color_temp", 0);
        map.put("on_off", 1);

        sendRequest(map);
    }

    public double getBrightness()
    {
        return mHsvColor.getV();
    }

    public void setBrightness(double value) throws ConnectorException
    {
        int rawVal = (int)(value * SCALE_FACTOR_BRIGHTNESS);

        HashMap<String, Integer> map = new HashMap<>();
        map.put("brightness", rawVal);
        // Brightness doubles as a switch: any value below 0.01 truncates to 0 and turns the bulb
        // off.
        map.put("on_off", (rawVal == 0) ? 0 : 1);

        sendRequest(map);
    }

    public double getColorTemperature()
    {
        return mColorTemperature;
    }

    public void setColorTemperature(double value) throws ConnectorException
    {
        mIsTemperatureMode = true;
        // Values that map below 2500 are raised to 2500, so every fraction up to about 0.167 sends
        // the same 2500. For example, 0.1 gives 2380 and is raised, while 0.2 gives 2560.
        int rawVal = (int)((SCALE_FACTOR_COLOR_TEMP_BASE + SCALE_FACTOR_COLOR_TEMP * value));

        // Cap to min value.
        if (rawVal < 2500)
        {
            rawVal = 2500;
        }

        HashMap<String, Integer> map = new HashMap<>();
        // Hue and saturation are zeroed so the bulb shows the white temperature rather than a
        // colour.
        map.put("hue", 0);
        map.put("saturation", 0);
        map.put("color_temp", rawVal);
        map.put("on_off", 1);

        sendRequest(map);
    }

    public Hsv getHsv()
    {
        return mHsvColor;
    }

    public void setHsv(Hsv value) throws ConnectorException
    {
        // The colour is cached before sending, so getHsv reflects the request even if sendRequest
        // throws.
        mHsvColor = value;

        Log.d(TAG, "setHsv: " + value.getH() + " " + value.getS() + " " + value.getV());

        mIsTemperatureMode = false;

        HashMap<String, Integer> map = new HashMap<>();
        map.put("hue", (int)(value.getH() * SCALE_FACTOR_HUE));
        map.put("saturation", (int)(value.getS() * SCALE_FACTOR_SATURATION));
        map.put("brightness", (int)(value.getV() * SCALE_FACTOR_BRIGHTNESS));
        map.put("color_temp", 0);
        map.put("on_off", 1);

        sendRequest(map);
    }

    /**
     * A ConnectorException from the client reaches the setter's caller unchanged.
     */
    private void sendRequest(HashMap<String, Integer> params) throws ConnectorException
    {
        String payload = getPayload(params);
        mClient.sendRequest(payload);
    }

    @Override
    public void update()
    {
        // The status command comes from the superclass. When it is null no request is made, and
        // send errors are only printed, never thrown.
        String statusCommand = getDeviceStatusCommand();
        if (statusCommand != null)
        {
            // Call request without receiver locking
            try
            {
                mClient.sendRequest(statusCommand);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void setReceiverLocked(boolean isLock)
    {
        if (isLock)
        {
            mTcpReceiverPauseTime = System.currentTimeMillis() + mTcpReceiverPauseInterval;
        }
        else
        {
            mTcpReceiverPauseTime = 0;
        }
    }

    public boolean isReceiverLocked()
    {
        boolean isLocked = (mTcpReceiverPauseTime > System.currentTimeMillis());
        return isLocked;
    }

    /**
     * The map entries become the light state, so {on_off: 1} yields
     * {"smartlife.iot.smartbulb.lightingservice":{"transition_light_state":{"on_off":1}}}, the
     * same shape parseResponse reads back. On a JSONException an empty string is returned.
     */
    private String getPayload(HashMap<String, Integer> map)
    {
        String payload = "";

        try
        {
            // Define the light state
            JSONObject lightState = new JSONObject();

            for (Map.Entry<String, Integer> entry : map.entrySet())
            {
                lightState.put(entry.getKey(), entry.getValue());
            }

            JSONObject lightingService = new JSONObject();
            lightingService.put("transition_light_state", lightState);

            JSONObject params = new JSONObject();
            params.put("smartlife.iot.smartbulb.lightingservice", lightingService);

            payload = params.toString();
        }
        catch (org.json.JSONException e)
        {
        }

        return payload;
    }
}
