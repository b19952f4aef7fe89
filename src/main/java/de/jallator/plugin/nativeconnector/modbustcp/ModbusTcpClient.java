/*
 * Sends a ModbusTcpPackage as bytes through the inherited send call. When the reply is long enough
 * to hold a full header, it parses the reply and hands the resulting package to the message
 * listener.
 */
package de.jallator.plugin.nativeconnector.modbustcp;

import de.jallator.plugin.nativeconnector.common.TcpClient;

import java.net.ConnectException;

public class ModbusTcpClient extends TcpClient {
    // transaction number, protocol, length, unit address and function code
    private static final int HEADER_LENGTH = 8;

    public ModbusTcpClient(String ipAddress, int port, TcpClientMessageListener listener, int timeout) {
        super(ipAddress, port, listener, timeout);
    }

    @Override
    protected void sendMessageToDevice(Object message) {
        byte[] byteResponse;
        byte[] byteMsg = ((ModbusTcpPackage)message).toByteArray();

        try {
            byteResponse = send(byteMsg);
        } catch (ConnectException e) {
            // A refused connection ends the call with no listener callback.
            return;
        }

        // A null reply, or one shorter than the 2+2+2+1+1 byte header, is also dropped silently.
        if (byteResponse == null || byteResponse.length < HEADER_LENGTH) {
            return;
        }

        ModbusTcpPackage responsePackage = ModbusTcpPackage.fromByteArray(byteResponse);
        mMessageListener.onMessageReceived(responsePackage);
    }
}
