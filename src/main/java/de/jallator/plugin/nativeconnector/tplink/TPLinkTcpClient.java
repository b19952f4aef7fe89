package de.jallator.plugin.nativeconnector.tplink;

import de.jallator.plugin.nativeconnector.common.TcpClient;

import java.net.ConnectException;

/**
 * Sends one TP-Link command over TCP, encrypted with its length header, and passes the decrypted
 * reply, if any, to the message listener.
 */
public class TPLinkTcpClient extends TcpClient {

    public TPLinkTcpClient(String ipAddress, int port, TcpClientMessageListener listener, int timeout) {
        super(ipAddress, port, listener, timeout);
    }

    /**
     * message must be a String; any other type throws ClassCastException.
     */
    @Override
    protected void sendMessageToDevice(Object message) {
        byte[] byteResponse;

        try {
            byteResponse = send(TPLinkCrypto.encryptWithHeader((String) message));
        } catch (ConnectException e) {
            return;
        }

        // No reply or an empty one: the listener is not called.
        if (byteResponse == null || byteResponse.length == 0) {
            return;
        }

        // Decoded with the default charset, which is UTF-8 on Android.
        mMessageListener.onMessageReceived(new String(TPLinkCrypto.decryptWithHeader(byteResponse)));
    }
}
