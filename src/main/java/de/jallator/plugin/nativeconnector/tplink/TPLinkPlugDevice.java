package de.jallator.plugin.nativeconnector.tplink;

import android.util.Log;

import de.jallator.plugin.nativeconnector.common.ConnectorException;
import de.jallator.plugin.nativeconnector.common.DeviceStateChangeListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A TP-Link plug: keeps the relay state and power from the plug's replies and reports them through
 * getStateJson.
 */
public class TPLinkPlugDevice extends TPLinkDevice
{
    private String TAG = this.getClass().getSimpleName();

    /** Switch state of the plug. */
    private boolean mSwitchState = false;

    /** The current power in watts, when the plug has an energy meter. */
    private Double mPower = null;

    public TPLinkPlugDevice(String dosId, TPLinkClient client, DeviceStateChangeListener deviceStateChangeListener)
    {
        super(dosId, client, deviceStateChangeListener);

        mClient.setDeviceListener(new DeviceConnectionResponseHandler());
    }

    @Override
    public String getType()
    {
        return DEVICE_TYPE_PLUG;
    }

    @Override
    public JSONObject getStateJson() throws JSONException
    {
        JSONObject state = new JSONObject();

        state.put("dosId", mDosId);
        state.put("deviceType", DEVICE_TYPE_PLUG);
        state.put("state", mSwitchState);
        // power is left out until a reading came in; after that the last one stays.
        if (mPower != null)
            state.put("power", mPower);

        return state;
    }

    @Override
    public void shutdown()
    {
        mClient.shutdown();
    }

    /**
     * Reads relay_state from the sysinfo and the power from the energy meter; replies without them
     * (such as the answer to set_relay_state) change nothing.
     */
    @Override
    public void parseResponse(String response)
    {
        try
        {
            // A reply may carry both sections; each is read on its own.
            JSONObject jsonObject = new JSONObject(response);
            JSONObject system = jsonObject.optJSONObject("system");
            if (system != null && system.has("get_sysinfo"))
            {
                // relay_state 1 is on, any other number off. Without relay_state this throws: the
                // state stays as it was and the emeter part of the same reply is skipped.
                mSwitchState = system.getJSONObject("get_sysinfo").getInt("relay_state") == 1;
            }
            JSONObject emeter = jsonObject.optJSONObject("emeter");
            if (emeter != null && emeter.has("get_realtime"))
            {
                JSONObject realtime = emeter.getJSONObject("get_realtime");
                // A reading without power leaves the last power unchanged.
                if (realtime.has("power"))
                    mPower = realtime.getDouble("power");
            }
        }
        catch (JSONException e)
        {
            // A reply that is not JSON changes nothing and is only logged.
            Log.d(TAG, "JSON error: " + e.getMessage());
        }
    }

    public boolean getSwitchState()
    {
        return mSwitchState;
    }

    /**
     * Switches the relay, then asks for the status, so that the new state comes back as a state event.
     */
    public void setSwitchState(boolean value) throws ConnectorException
    {
        // Sends {"system":{"set_relay_state":{"state":1}}} to switch on, state 0 to switch off.
        mClient.sendRequest("{\"system\":{\"set_relay_state\":{\"state\":" + (value ? 1 : 0) + "}}}");
        // Not sent if the first request throws.
        mClient.sendRequest(getDeviceStatusCommand());
    }

    @Override
    public void update()
    {
        // update never throws; a failure is only printed.
        try
        {
            mClient.sendRequest(getDeviceStatusCommand());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
