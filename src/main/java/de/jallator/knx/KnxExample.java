package de.jallator.knx;

import de.jallator.knx.discovery.DiscoveredGateway;
import de.jallator.knx.discovery.IGatewayDiscovererListener;
import de.jallator.knx.discovery.KnxGatewayDiscoverer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import tuwien.auto.calimero.knxnetip.KNXnetIPConnection;

/**
 * What a caller of the library does: searches for gateways and prints what is found, connects to the first,
 * writes a value to a group address, reads it back, prints the packet received, and disconnects.
 * Arguments: the address to search at, this machine's adapter address, a group address, a value (0-63).
 */
public class KnxExample {

	public static void main(String[] args) throws Exception {
		// One queue gathers the events of every callback thread; the main thread waits on it, with
		// a timeout, at each step.
		final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
		KnxGatewayDiscoverer discoverer = new KnxGatewayDiscoverer();
		discoverer.startSearchAsync(args[0], KNXnetIPConnection.DEFAULT_PORT, args[1], 5, new IGatewayDiscovererListener() {
			@Override
			public void gatewayDiscovered(DiscoveredGateway discoveredGateway) {
				events.add(discoveredGateway);
			}
		});
		// Only the first gateway found within 10 seconds is used; null means none answered.
		DiscoveredGateway gateway = (DiscoveredGateway) events.poll(10, TimeUnit.SECONDS);
		discoverer.stopSearching();
		if (gateway == null) {
			System.out.println("No gateway found");
			return;
		}
		System.out.println("Found " + gateway);

		KNXnetIP knx = new KNXnetIP();
		knx.addListener(new KnxListener() {
			@Override
			public void knxPacketReceived(KNXnetIP sender, KnxPacket packet) {
				events.add(packet);
			}

			@Override
			public void errorOccurred(KNXnetIP sender, String message) {
				System.out.println("Closed: " + message);
			}
		});
		knx.connectAsync(gateway.getIpAddress(), args[1], new IAsyncListener<KNXnetIP>() {
			@Override
			public void done(boolean success, KNXnetIP result, Exception ex) {
				events.add(success ? "connected" : ex);
			}
		});
		Object connected = events.poll(15, TimeUnit.SECONDS);
		System.out.println("Connect: " + connected);
		// A timeout (null) or an exception from the connect callback ends the run here.
		if (!"connected".equals(connected)) {
			return;
		}
		// The value sits in the low six bits next to 0x80: "3" gives the bytes 00 83.
		knx.sendData(args[2], new byte[] {0x00, (byte) (0x80 | Integer.parseInt(args[3]))});
		knx.sendRequest(args[2]);
		// Prints the first event queued within 5 seconds, or null.
		System.out.println("Received: " + events.poll(5, TimeUnit.SECONDS));
		System.out.println("Disconnected: " + knx.disconnect());
	}
}
