/*
 * Callback for a text message received from a server.
 */
package de.jallator.plugin.nativeconnector.common.server;

public interface ServerMessageListener {

    public void onServerMessageReceived(String msg);

}
