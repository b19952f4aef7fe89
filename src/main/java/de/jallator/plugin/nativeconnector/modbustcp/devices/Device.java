/*
 * Base for a polled Modbus TCP device. update sends one read request, the client later hands the
 * reply to the inner handler, and parseResponse decodes it through the subclass and reports a
 * changed state as JSON. A transaction map links each sent transaction number to the subclass's
 * request type, and this map is the state shared by the sending and receiving paths. Socket
 * results drive an error counter and a reachability flag, and the listener hears about
 * reachability only on a change or on the first report.
 */
package de.jallator.plugin.nativeconnector.modbustcp.devices;

import android.util.Log;
import android.util.SparseIntArray;

import de.jallator.plugin.nativeconnector.common.ConnectorException;
import de.jallator.plugin.nativeconnector.common.DeviceConnectionListener;
import de.jallator.plugin.nativeconnector.common.DeviceStateChangeListener;
import de.jallator.plugin.nativeconnector.modbustcp.ModbusClient;
import de.jallator.plugin.nativeconnector.modbustcp.ModbusTcpPackage;
import de.jallator.plugin.nativeconnector.modbustcp.RequestInfo;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Device {
    public static final String DEVICE_TYPE_BATTERY = "BATTERY";
    public static final String DEVICE_TYPE_PHOTOVOLTAICS = "PHOTOVOLTAICS";
    public static final String DEVICE_TYPE_ENERGY_METER = "ENERGY_METER";

    protected String mDosId;
    protected ModbusClient mClient;
    protected int mErrorCount;
    private boolean mIsDeviceReachable;
    protected DeviceStateChangeListener mDeviceStateChangeListener;
    public static final int timeout = 5000;
    /**
     * Maps transaction number to request type. update fills it before sending and parseResponse
     * reads it, where a number with no entry yields 0 from SparseIntArray.
     */
    protected SparseIntArray transactions;
    /**
     * False until the first reachability report, so the first socket result is passed on even if
     * it matches the initial reachable state set in the constructor.
     */
    private boolean mIsReachabilityStatusSent;

    protected class DeviceResponseHandler implements DeviceConnectionListener {
        @Override
        public void onMessageReceived(Object responsePackage) {
            if (responsePackage != null) {
                parseResponse((ModbusTcpPackage) responsePackage);
            }
        }
        /**
         * Unreachability is reported only from the third consecutive failure on. For example,
         * failures one and two stay silent, the third reports unreachable, and a fourth stays
         * silent because nothing changed. The next success resets the count and reports reachable
         * again.
         */
        @Override
        public void onSocketCallback(boolean isSuccess) {
            if (isSuccess) {
                resetErrorCount();
                onReachabilityChange(true);
            } else {
                incrementErrorCount();
                if (getErrorCount() >= 3) {
                    onReachabilityChange(false);
                }
            }
        }

        private void onReachabilityChange(boolean isReachable) {
            if (mDeviceStateChangeListener != null) {
                // hasReachabilityChanged also stores the new value, and it runs only when a
                // listener exists, so without one the stored flag is not updated here.
                boolean hasChanged = hasReachabilityChanged(isReachable);
                if (hasChanged || !mIsReachabilityStatusSent) {
                    mIsReachabilityStatusSent = true;
                    mDeviceStateChangeListener.onReachabilityChange(getDosId(), isReachable);
                }
            }
        }
    }

    public Device(String dosId, ModbusClient client, DeviceStateChangeListener stateChangeListener) {
        mDosId = dosId;
        mClient = client;
        mErrorCount = 0;
        mIsDeviceReachable = true;
        mDeviceStateChangeListener = stateChangeListener;
        transactions = new SparseIntArray();
        mIsReachabilityStatusSent = false;
        // The fields above are set before the handler is registered; the handler reads them
        // whenever the client calls back.
        mClient.setDeviceListener(new DeviceResponseHandler());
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
     * Reports straight to the listener, bypassing the change check and the first-report flag, and
     * it expects a non-null listener.
     */
    public void notifyDeviceReachability(boolean reachability) {
        mDeviceStateChangeListener.onReachabilityChange(getDosId(), reachability);
    }

    /**
     * Are we able to reach the Modbus device?
     *
     * @return true if reachable, false otherwise.
     */
    public boolean isDeviceReachable() {
        return mIsDeviceReachable;
    }

    public void setDeviceReachable(boolean mIsDeviceReachable) {
        this.mIsDeviceReachable = mIsDeviceReachable;
    }

    /**
     * Has the reachabilty state of the Modbus device changed?
     *
     * @param newVal True for reachable, false for unreachable.
     * @return true, if state has changed, false otherwise.
     */
    public boolean hasReachabilityChanged(boolean newVal) {
        boolean hasChanged = false;
        if (mIsDeviceReachable != newVal) {
            // Has changed
            hasChanged = true;
        }
        setDeviceReachable(newVal);
        return hasChanged;
    }


    public boolean update() throws ConnectorException {
        int transactionNo = mClient.generateTransactionNo();
        RequestInfo requestInfo = createUpdateRequest();
        // The request type is recorded under the transaction number before sending, so the reply
        // can be matched back to it.
        transactions.put(transactionNo, requestInfo.getType());

        // Function code 4: read input registers
        mClient.sendRequest(transactionNo, 4, getUnitId(), requestInfo);
        // Returns true whenever sendRequest returns; this method has no false path.
        return true;
    }

    public abstract RequestInfo createUpdateRequest();

    public abstract boolean parseUpdateResponse(byte[] data, int requestType);

    public void parseResponse(ModbusTcpPackage responsePackage) {
        // A function code of 128 or more marks a Modbus exception reply (high bit set). It is only
        // logged: no field changes and no listener is called.
        if (responsePackage.getFunctionCode() >= 128) {
            Log.d("BatteryDevice", "For the ModbusTCP Package with functioncode " + responsePackage.getFunctionCode() + " and payload " + transactions.get(responsePackage.getTransactionNumber()) + "The device returned the errorcode " + responsePackage.getData());
        } else {
            byte[] data = responsePackage.getData();
            int reqType = transactions.get(responsePackage.getTransactionNumber());
            // The subclass returns true only if some field actually changed, so repeated identical
            // readings do not trigger onStateChange.
            boolean stateChanged = parseUpdateResponse(data, reqType);
            if (mDeviceStateChangeListener != null && stateChanged) {
                try {
                    mDeviceStateChangeListener.onStateChange(getStateJson());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public abstract String getType();

    /**
     * Returns the Modbus TCP Unit ID that addresses the device if the Modbus TCP
     * Communication is passed through a gateway to a serial bus.
     *
     * @return The Modbus TCP Unit Id of the Device.
     */
    public abstract int getUnitId();

    public abstract JSONObject getStateJson() throws JSONException;


    public abstract void shutdown();
}
