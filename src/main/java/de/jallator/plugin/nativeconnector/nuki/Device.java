/*
 * Base for Nuki devices, holding the dosId, the owning Bridge, the Nuki id, a reachability flag
 * and its own failure counter. Subclasses supply polling, state JSON and shutdown. Reachability
 * and state events go out through the listener given at construction. Callback status is read from
 * the bridge, not stored per device.
 */
package de.jallator.plugin.nativeconnector.nuki;

import de.jallator.plugin.nativeconnector.common.ConnectorException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Device {
	
    protected String mDosId;
    protected Bridge mBridge;
    protected int mNukiId;
    protected boolean mIsReachable;
    protected DeviceStateChangeListener mStateChangeListener;
    /**
     * Failed-request counter for this device, kept separately from the bridge's counter.
     */
    protected int mErrorCount;

    public Device(String dosId, Bridge bridge, int nukiId, DeviceStateChangeListener stateChangeListener) {
        this.mDosId = dosId;
        this.mBridge = bridge;
        this.mNukiId = nukiId;
        this.mErrorCount = 0;
        this.mIsReachable = false;
        this.mStateChangeListener = stateChangeListener;
    }

    public String getDosId() {
        return mDosId;
    }

    public int getErrorCount() {
    	return mErrorCount;
    }

    public int incrementErrorCount() {
    	return ++mErrorCount;
    }

    public void resetErrorCount() {
    	mErrorCount = 0;
    }

    /**
     * Forwards forceSend unchanged as the listener's second argument.
     */
    public void notifyDeviceReachability(boolean forceSend) {
        mStateChangeListener.onReachabilityChange(getDosId(), forceSend);
    }
    
    public int getNukiId() {
        return mNukiId;
    }

    public abstract Type getType();

    public boolean getReachability() { return mIsReachable; }

    /**
     * Returns true only when the flag actually changes. Becoming reachable also clears the error
     * counter.
     */
    public boolean setReachability(boolean isReachable) {
        boolean hasChanged = (mIsReachable != isReachable);
        mIsReachable = isReachable; 
        // Reset Error Counter if has been reachable again
        if (hasChanged && mIsReachable) {
            resetErrorCount();
        }
        return hasChanged;
    }

    public boolean isCallbackRegistered() {
        return mBridge.isCallbackRegistered();
    }

    public abstract JSONObject getStateJson() throws JSONException;

    public abstract boolean update() throws ConnectorException;

    public abstract void shutdown();
    
    public enum Type {LOCK}
}
