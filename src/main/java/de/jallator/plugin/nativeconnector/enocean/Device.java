/*
 * Abstract base for EnOcean devices attached to a Gateway, identified by a DOS id and a device id.
 * Subclasses supply the update, reconnect, shutdown, JSON state and type. The base tracks
 * reachability and a consecutive error count: incrementErrorCount reports the device unreachable
 * to the listener, while setReachability changes the flag silently and clears the count.
 */
package de.jallator.plugin.nativeconnector.enocean;

import de.jallator.plugin.nativeconnector.common.DeviceStateChangeListener;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Device {

    public enum Type {
        SWITCH_ACTOR,
        BLINDS_ACTOR,
        WINDOW_HANDLE_SENSOR,
        WINDOW_CONTACT_SENSOR,
        ROCKER_SWITCH_SENSOR;
    }

    protected String mDosId;
    protected String mDeviceId;
    protected String mFriendlyId;
    protected Gateway mGateway;
    protected DeviceStateChangeListener mStateChangeListener;
    protected Object mDeviceLock;

    /**
     * Static, so one threshold is shared by all devices.
     */
    protected static int mMaxErrorCount = 3;
    protected boolean mIsReachable;
    protected int mErrorCount;

    public abstract void reconnect();
    public abstract void shutdown();
    public abstract void update();
    public abstract void update(JSONObject state);
    public abstract JSONObject getStateJson() throws JSONException;
    public abstract Type getType();

    public Device(String dosId, Gateway gateway, String deviceId, DeviceStateChangeListener listener) {
        mDosId = dosId;
        mGateway = gateway;
        mDeviceId = deviceId;
        mErrorCount = 0;
        mIsReachable = false;
        mStateChangeListener = listener;
        mDeviceLock = new Object();

    }

    public String getDosId() {
        return mDosId;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public int getErrorCount() { return mErrorCount; }

    /**
     * Every call where the count is at or past the threshold notifies the listener again, so
     * counts of 3, 4 and 5 each send an unreachable event.
     */
    public int incrementErrorCount() {
        mErrorCount++;

        if (mErrorCount >= mMaxErrorCount) {
            notifyDeviceReachability(false);
        }
        return mErrorCount;
    }

    public void resetErrorCount() { mErrorCount = 0; }

    /**
     * Notifies the listener even when the value is unchanged; the listener comes from the
     * constructor.
     */
    public void notifyDeviceReachability(boolean reachability) {
        mIsReachable = reachability;
        mStateChangeListener.onReachabilityChange(getDosId(), reachability);
    }

    public boolean getReachability() {
        return mIsReachable;
    }

    /**
     * Returns whether the flag changed, without calling the listener. The error count is reset
     * only on a false-to-true transition.
     */
    public boolean setReachability(boolean reachability) {
        boolean hasChanged = mIsReachable != reachability;
        mIsReachable = reachability;

        if (hasChanged && mIsReachable) {
            resetErrorCount();
        }

        return hasChanged;
    }

}
