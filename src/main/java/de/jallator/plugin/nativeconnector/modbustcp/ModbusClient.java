/*
 * Wraps one Modbus TCP endpoint. Callers take a number from generateTransactionNo, build a request
 * through sendRequest, and the package is written through a ModbusTcpClient that is created on the
 * first send. Replies and socket results come back through the inner handler, which passes them to
 * the DeviceConnectionListener set at that moment, or drops them when none is set.
 */
package de.jallator.plugin.nativeconnector.modbustcp;

import de.jallator.plugin.nativeconnector.common.ConnectorException;
import de.jallator.plugin.nativeconnector.common.DeviceConnectionListener;
import de.jallator.plugin.nativeconnector.common.TcpClient;

public class ModbusClient {

    /**
     * Passed unchanged to ModbusTcpClient as its timeout.
     */
    private static final int TIMEOUT = 1000;

    private DeviceConnectionListener mDeviceListener;
    private String mIpAddress;
    private int mPort;
    private ModbusTcpClient mTcpClient;

    /**
     * Counter behind generateTransactionNo; it starts at 0, so the first number handed out is 1.
     */
    private int latestTransactionNo;

    public ModbusClient(String ipAddress, int port) {
        mIpAddress = ipAddress;
        mPort = port;

        latestTransactionNo = 0;
    }

    public int generateTransactionNo() {
        return ++latestTransactionNo;
    }

    /**
     * The listener may be set or replaced at any time, because the handler reads the field anew on
     * each callback.
     */
    public void setDeviceListener(final DeviceConnectionListener deviceListener) {
        mDeviceListener = deviceListener;
    }

    public void sendRequest(final int transactionNo, int functionCode, int unitId, RequestInfo requestInfo) throws ConnectorException {
        this.sendRequest(new ModbusTcpPackage(transactionNo, unitId, functionCode, requestInfo.toModbusRequest()));
    }

    /**
     * Without a unit id the package uses ModbusTcpPackage.DEFAULT_ADDRESS, 255.
     */
    public void sendRequest(final int transactionNo, int functionCode, RequestInfo requestInfo) throws ConnectorException {
        this.sendRequest(new ModbusTcpPackage(transactionNo, functionCode, requestInfo.toModbusRequest()));
    }

    private void sendRequest(ModbusTcpPackage pckg) throws ConnectorException {
        // No connection object exists until the first request, so a shutdown before that does
        // nothing.
        if (mTcpClient == null) {
            mTcpClient = new ModbusTcpClient(mIpAddress, mPort, new TcpMessageHandler(), TIMEOUT);
        }


        mTcpClient.sendMessage(pckg);
    }

    public void shutdown() {
        if (mTcpClient != null) {
            mTcpClient.stopClient();
        }
    }

    private class TcpMessageHandler implements TcpClient.TcpClientMessageListener {
        @Override
        public void onMessageReceived(Object message) {
            if (mDeviceListener != null) {
                mDeviceListener.onMessageReceived(message);
            }
        }

        @Override
        public void onSocketCallback(boolean isSuccess) {
            if (mDeviceListener != null) {
                mDeviceListener.onSocketCallback(isSuccess);
            }
        }
    }
}
