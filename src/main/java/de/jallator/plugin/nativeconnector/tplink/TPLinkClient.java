/*
 * Sends payload strings to one address and port through a TPLinkTcpClient that is created on the
 * first send. Its received messages and socket results are relayed to whichever
 * DeviceConnectionListener is currently registered. Because the TCP client is built once, the
 * timeout of the first sendRequest call is the one it keeps, and later timeout arguments have no
 * effect. shutdown stops the TCP client only if one was created.
 */
package de.jallator.plugin.nativeconnector.tplink;

import de.jallator.plugin.nativeconnector.common.ConnectorException;
import de.jallator.plugin.nativeconnector.common.DeviceConnectionListener;
import de.jallator.plugin.nativeconnector.common.TcpClient;

public class TPLinkClient
{
    private String mIpAddress;

    private int mPort;

    private DeviceConnectionListener mDeviceListener;

    private TPLinkTcpClient mTcpClient;

    public TPLinkClient(String ipAddress, int port)
    {
        mIpAddress = ipAddress;
        mPort = port;
    }

    public void setDeviceListener(DeviceConnectionListener deviceListener)
    {
        mDeviceListener = deviceListener;
    }

    public void sendRequest(String payload) throws ConnectorException
    {
        // Uses a default timeout of 2000.
        sendRequest(payload, 2000);
    }

    public void sendRequest(String payload, int timeout) throws ConnectorException
    {
        if (mTcpClient == null)
        {
            // The timeout is passed only here, at creation time.
            mTcpClient = new TPLinkTcpClient(mIpAddress, mPort, new TcpMessageHandler(), timeout);
        }

        mTcpClient.sendMessage(payload);
    }

    public void shutdown()
    {
        if (mTcpClient != null)
        {
            mTcpClient.stopClient();
        }
    }

    /**
     * Forwards TCP client callbacks to the device listener.
     */
    private class TcpMessageHandler implements TcpClient.TcpClientMessageListener
    {
        @Override
        public void onMessageReceived(Object message)
        {
            // Callbacks that arrive before a listener is set are dropped. The listener is read at
            // callback time, so replacing it redirects later messages.
            if (mDeviceListener != null)
            {
                mDeviceListener.onMessageReceived(message);
            }
        }

        @Override
        public void onSocketCallback(boolean isSuccess)
        {
            if (mDeviceListener != null)
            {
                mDeviceListener.onSocketCallback(isSuccess);
            }
        }
    }
}
