/*
 * Receives parsed packets and link-closure messages from a KNXnetIP connection.
 */
package de.jallator.knx;

public interface KnxListener {

	void knxPacketReceived(KNXnetIP sender, KnxPacket packet);

	void errorOccurred(KNXnetIP sender, String message);

}
