/*
 * Broadcasts one command and collects the replies. sendMessage encrypts and sends, then receives
 * until the timeout has passed, calling the listener on the calling thread once for each reply.
 */
package de.jallator.plugin.nativeconnector.tplink;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Sends one TP-Link command by UDP broadcast, encrypted without a header, and hands each reply that
 * arrives within the timeout to the listener with the address it came from.
 */
public class TPLinkUdpClient {

    public interface UdpClientMessageListener {
        void onMessageReceived(String message, String hostAddress);
    }

    private String mBroadcastAddress;
    private int mPort;
    private UdpClientMessageListener mListener;
    private int mTimeout;

    public TPLinkUdpClient(String broadcastAddress, int port, UdpClientMessageListener listener, int timeout) {
        mBroadcastAddress = broadcastAddress;
        mPort = port;
        mListener = listener;
        mTimeout = timeout;
    }

    public void sendMessage(String message) {
        // The socket is closed when the method returns, and any failure, including one during the
        // send, is printed and swallowed.
        try (DatagramSocket socket = new DatagramSocket()) {
            // Sending to a broadcast address needs this option.
            socket.setBroadcast(true);
            byte[] data = TPLinkCrypto.encrypt(message);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(mBroadcastAddress), mPort));

            long end = System.currentTimeMillis() + mTimeout;
            byte[] buffer = new byte[4096];
            while (System.currentTimeMillis() < end) {
                // The socket timeout is the time left, with a floor of 1, because 0 would mean
                // waiting forever.
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    // No reply within the remaining time ends the collecting.
                    break;
                }
                // Only the received length is decrypted, since the 4096-byte buffer is reused; a
                // longer datagram arrives cut off.
                byte[] decrypted = TPLinkCrypto.decrypt(Arrays.copyOf(reply.getData(), reply.getLength()));
                mListener.onMessageReceived(new String(decrypted), reply.getAddress().getHostAddress());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
