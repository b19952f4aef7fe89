package de.jallator.plugin.nativeconnector.tradfri;

import de.jallator.plugin.nativeconnector.common.DeviceStateChangeListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device behind a Tradfri gateway, at its resource path there.
 */
public abstract class Device {

    public enum Type {
        LIGHT
    }

    protected String mDosId;
    protected Gateway mGateway;
    protected String mPath;
    protected DeviceStateChangeListener mStateChangeListener;

    /**
     * Starts unreachable, so the first setReachability(true) counts as a change and clears the
     * count.
     */
    protected boolean mIsReachable;
    /**
     * Failures since the device last became reachable.
     */
    protected int mErrorCount;

    public abstract void reconnect();
    public abstract void shutdown();
    public abstract Type getType();

    /**
     * Reads the device's state from the gateway; false if that failed.
     */
    public abstract boolean update();
    public abstract JSONObject getStateJson() throws JSONException;

    public Device(String dosId, Gateway gateway, String path, DeviceStateChangeListener listener) {
        mDosId = dosId;
        mGateway = gateway;
        mPath = path;
        mErrorCount = 0;
        mIsReachable = false;
        mStateChangeListener = listener;
    }

    public String getDosId() {
        return mDosId;
    }

    /**
     * Returns the new count: 3 after three calls since the last reset.
     */
    public int incrementErrorCount() {
        mErrorCount++;
        return mErrorCount;
    }

    public boolean getReachability() {
        return mIsReachable;
    }

    /**
     * Returns whether the value changed; the error count resets on a change back to reachable.
     */
    public boolean setReachability(boolean reachability) {
        boolean hasChanged = mIsReachable != reachability;
        mIsReachable = reachability;

        // Only a change to reachable clears it; setting true again, or going unreachable, keeps
        // the count.
        if (hasChanged && mIsReachable) {
            mErrorCount = 0;
        }

        return hasChanged;
    }
}
