package de.jallator.plugin.nativeconnector.common;

/**
 * Interface for network device communication
 */

public interface DeviceConnectionListener {

    /**
     * Mirrors TcpClient.TcpClientMessageListener so implementations can satisfy both.
     */
    public void onMessageReceived(Object message);
    public void onSocketCallback(boolean socketSuccess);
}
