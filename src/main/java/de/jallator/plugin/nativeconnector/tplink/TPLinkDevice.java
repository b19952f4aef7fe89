/*
 * Base for TP-Link bulb and plug devices that poll over a TPLinkClient and report to a
 * DeviceStateChangeListener. Subclasses provide polling, parsing and state JSON. The inner
 * DeviceConnectionResponseHandler parses each response, pushes the new state, and turns socket
 * outcomes into an error count and reachability reports. The error count is shared with
 * TPLinkConnector, which also raises it on failed actions, and both sides treat a count of 3 as
 * unreachable.
 */
package de.jallator.plugin.nativeconnector.tplink;

import de.jallator.plugin.nativeconnector.common.DeviceConnectionListener;
import de.jallator.plugin.nativeconnector.common.DeviceStateChangeListener;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TPLinkDevice {

    protected TPLinkClient mClient;
    protected DeviceStateChangeListener mDeviceStateChangeListener;

    // Constants
    protected static final String DEVICE_TYPE_BULB = "light";
    protected static final String DEVICE_TYPE_PLUG = "plug";

    protected String mDosId;
    protected int mErrorCount;

    private final String mDeviceStatusCommandBulb = "{\"system\":{\"get_sysinfo\":{}}}";
    private final String mDeviceStatusCommandPlug = "{\"system\":{\"get_sysinfo\":{}},\"emeter\":{\"get_realtime\":{}}}";
    /**
     * Devices start as reachable until a report says otherwise.
     */
    private boolean mIsDeviceReachable = true;

    /**
     * This flag makes the first report go out even when it matches the initial value of true.
     */
    private boolean mIsReachabilityStatusSent = false;

    public TPLinkDevice(String dosId, TPLinkClient client, DeviceStateChangeListener deviceStateChangeListener) {
        super();
        mDosId = dosId;
        mClient = client;
        mErrorCount = 0;
        mDeviceStateChangeListener = deviceStateChangeListener;
    }

    public abstract void update();

    public abstract void shutdown();

    public abstract String getType();

    public abstract void parseResponse(String response);

    public abstract JSONObject getStateJson() throws JSONException;

    public String getDosId() {
        return mDosId;
    }

    /**
     * @return current error count
     */
    public int getErrorCount() {
        return mErrorCount;
    }

    /**
     * @return new error count
     */
    public int incrementErrorCount() {
        mErrorCount++;
        return mErrorCount;
    }

    public void resetErrorCount() {
        mErrorCount = 0;
    }

    /**
     * The plug command adds an emeter realtime query to the sysinfo query. Types other than bulb
     * and plug get null.
     */
    public String getDeviceStatusCommand() {
        if (this.getType().equalsIgnoreCase(DEVICE_TYPE_BULB)) {
            return mDeviceStatusCommandBulb;
        } else if (this.getType().equalsIgnoreCase(DEVICE_TYPE_PLUG)) {
            return mDeviceStatusCommandPlug;
        } else {
            return null;
        }
    }

    public boolean isDeviceReachable() {
        return mIsDeviceReachable;
    }

    public void setDeviceReachable(boolean isDeviceReachable) {
        mIsDeviceReachable = isDeviceReachable;
    }

    /**
     * The method also stores the new value, so calling it twice with false returns true and then
     * false.
     */
    public boolean hasReachabilityChanged(boolean reachability) {
        boolean res = (mIsDeviceReachable != reachability);
        this.setDeviceReachable(reachability);
        return res;
    }

    /**
     * Publishes status based on current reachability.
     *
     * @param isCurrentlyReachable flag indicating if the device is currently reachable
     */
    protected void onReachabilityChange(boolean isCurrentlyReachable)
    {
        // Without a listener, the stored reachability is left unchanged as well.
        if (mDeviceStateChangeListener != null)
        {
            boolean hasReachabilityChanged = hasReachabilityChanged(isCurrentlyReachable);

            // Only send status update if status has changed or was never sent
            if (hasReachabilityChanged || !mIsReachabilityStatusSent)
            {
                mIsReachabilityStatusSent = true;
                mDeviceStateChangeListener.onReachabilityChange(getDosId(), isCurrentlyReachable);
            }
        }
    }

    /**
     * While this answers true, responses are dropped; devices that never pause their receiver keep
     * this default.
     */
    public boolean isReceiverLocked()
    {
        return false;
    }

    /**
     * Hands each response to parseResponse and reports the new state; reports reachability from the
     * connection outcomes.
     */
    protected class DeviceConnectionResponseHandler implements DeviceConnectionListener
    {
        /**
         * Responses are delivered as Objects and cast to String; null or empty messages are
         * ignored. A parse failure is only printed, so no state is sent for that response.
         */
        @Override
        public void onMessageReceived(Object message)
        {
            // Do not process a current response if the receiver is locked
            if (isReceiverLocked())
                return;

            String msg = (String)message;
            if (msg != null && !msg.isEmpty())
            {
                try
                {
                    parseResponse(msg);

                    if (mDeviceStateChangeListener != null)
                    {
                        mDeviceStateChangeListener.onStateChange(getStateJson());
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onSocketCallback(boolean isSuccess)
        {
            // If connection was successful then reset error count
            if (isSuccess)
            {
                resetErrorCount();
                onReachabilityChange(true);
            }
            else
            {
                // Every failure at 3 or more calls onReachabilityChange(false), but the listener
                // hears only the first, because later calls find no change.
                incrementErrorCount();

                if (getErrorCount() >= 3)
                {
                    onReachabilityChange(false);
                }
            }
        }
    }
}
