/*
 * Finds KNXnet/IP gateways on the local network. startSearch first stops any earlier search. It
 * then binds a UDP listener socket and runs its receive loop on its own thread, and sends a search
 * request once per second from a second socket. The shared flag isListenerSocketOpened keeps both
 * loops running; stopSearching clears it, closes both sockets and forgets found gateways. Each
 * search response is mapped to a DiscoveredGateway, and one not already found is stored and handed
 * to the listener.
 */
package de.jallator.knx.discovery;

import android.support.annotation.NonNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tuwien.auto.calimero.exception.KNXFormatException;
import tuwien.auto.calimero.knxnetip.servicetype.KNXnetIPHeader;
import tuwien.auto.calimero.knxnetip.servicetype.SearchResponse;
import tuwien.auto.calimero.knxnetip.util.DeviceDIB;

public class KnxGatewayDiscoverer {

	/**
	 * Receive buffer size; DatagramSocket.receive discards any bytes of a larger datagram beyond
	 * this.
	 */
	private static final int MAX_RESPONSE_MESSAGE_SIZE = 1024;

	protected DatagramSocket listenerSocket = null;
	protected DatagramSocket broadcastSocket = null;
	protected boolean isListenerSocketOpened = false;
	/**
	 * Copy-on-write because the listener thread adds entries while stopSearching may clear the
	 * list from another thread.
	 */
	protected List<DiscoveredGateway> discoveredGateways = new CopyOnWriteArrayList<>();


	public KnxGatewayDiscoverer() {
	}

	/**
	 * Runs startSearch on a new thread, which stays busy in the broadcast loop; any exception goes
	 * to logError, not to the caller.
	 */
	public void startSearchAsync(final String multicastAddress, final int port, final String networkAdapterIp, final int timeoutInSeconds, final IGatewayDiscovererListener listener) throws Exception {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					KnxGatewayDiscoverer.this.startSearch(multicastAddress, port, networkAdapterIp, timeoutInSeconds, listener);
				} catch (Exception e) {
					logError("Could not start searching for KNX Gateways", e);
				}
			}
		}).start();
	}

	/**
	 * Blocks: after the listener starts, the broadcast loop runs on this thread until
	 * stopSearching clears the flag or a send fails.
	 */
	public void startSearch(String multicastAddress, int port, String networkAdapterIp, int timeoutInSeconds, IGatewayDiscovererListener listener) throws Exception {
		stopSearching();

		// The listener starts before the first request is sent so that early responses are
		// received.
		startListener(port, listener);

		InetAddress networkAdapterIpAddress = InetAddress.getByName(networkAdapterIp);
		InetAddress broadcastAddress = InetAddress.getByName(multicastAddress);
		startBroadcast(broadcastAddress, networkAdapterIpAddress, port);
	}


	protected void startListener(final int listenerPort, final IGatewayDiscovererListener listener) {
		try {
			listenerSocket = createListenerSocket(listenerPort);

			// One buffer and packet are reused for every receive; this is safe because each packet
			// is handled on this thread before the next receive.
			final byte[] buffer = new byte[MAX_RESPONSE_MESSAGE_SIZE];
			final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			new Thread(new Runnable() {

				@Override
				public void run() {
					while (isListenerSocketOpened) {
						try {
							listenerSocket.receive(packet);
						} catch (Exception ex) {
							// stopSearching closing the socket ends this thread. Any other receive
							// error closes the socket and hands over to a fresh socket and listener thread.
							if(isSocketCloseException(ex))
								return; // end listener

							// Replaces this socket with a fresh one and a new receive thread, and
							// this thread then returns.
							listenerSocket.close();
							startListener(listenerPort, listener);
							return;
						}

						// Handled synchronously, so listener callbacks run on this receive thread.
						listenerReceivedPacket(buffer, packet, listener);
					}
				}
			}).start();
		} catch (Exception ex) {
			logError("An error occurred starting UdpDevicesSearcher", ex);
		}
	}

	protected DatagramSocket createListenerSocket(int listenerPort) throws SocketException {
		// Created unbound because SO_REUSEADDR must be set before binding.
		DatagramSocket listenerSocket = new DatagramSocket(null);
		listenerSocket.setReuseAddress(true);

		// Binds to the wildcard address, so responses on any interface at this port are received.
		listenerSocket.bind(new InetSocketAddress(listenerPort));
		listenerSocket.setBroadcast(true);

		// Setting the flag here also lets the broadcast loop in startBroadcastForBroadcastAddress
		// run.
		isListenerSocketOpened = true;

		return listenerSocket;
	}

	protected void listenerReceivedPacket(byte[] data, DatagramPacket packet, IGatewayDiscovererListener listener) {
		try {
			// Malformed data throws KNXFormatException, which the catch below passes to logError.
			KNXnetIPHeader header = new KNXnetIPHeader(data, 0);

			// Packets other than search responses are ignored.
			if(header.getServiceType() == KNXnetIPHeader.SEARCH_RES) {
				DiscoveredGateway gateway = mapSearchResponseToDiscoveredGateway(data, header);

				if(!hasGatewayAlreadyBeenFound(gateway))
					gatewayDiscovered(gateway, listener);
			}
		} catch (Exception e) {
			logError("Could not handle received packet", e);
		}
	}

	@NonNull
	protected DiscoveredGateway mapSearchResponseToDiscoveredGateway(byte[] data, KNXnetIPHeader header) throws KNXFormatException {
		// The search response body starts right after the header, whose size getStructLength
		// returns.
		SearchResponse searchResponse = new SearchResponse(data, header.getStructLength());
		DeviceDIB device = searchResponse.getDevice();

		DiscoveredGateway gateway = new DiscoveredGateway();
		gateway.setIpAddress(searchResponse.getControlEndpoint().getAddress().getHostAddress());
		gateway.setMacAddress(device.getMACAddressString());
		gateway.setKnxAddress(device.getAddress().toString());
		gateway.setSerialNumber(device.getSerialNumberString());
		gateway.setName(device.getName());
		return gateway;
	}

	/**
	 * A duplicate must match on IP, MAC, KNX address and serial number; the name is not compared.
	 */
	protected boolean hasGatewayAlreadyBeenFound(DiscoveredGateway gateway) {
		boolean found = false;

		for(DiscoveredGateway discoveredGateway : discoveredGateways) {
			if(gateway.getIpAddress().equals(discoveredGateway.getIpAddress()) &&
					gateway.getMacAddress().equals(discoveredGateway.getMacAddress()) &&
					gateway.getKnxAddress().equals(discoveredGateway.getKnxAddress()) &&
					gateway.getSerialNumber().equals(discoveredGateway.getSerialNumber())) {
				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * Stored before notifying, so a repeat response arriving during the callback is recognised as
	 * already found.
	 */
	protected void gatewayDiscovered(DiscoveredGateway discoveredGateway, IGatewayDiscovererListener listener) {
		discoveredGateways.add(discoveredGateway);
		listener.gatewayDiscovered(discoveredGateway);
	}


	/**
	 * Runs startBroadcast on a new thread so the caller is not blocked by its send loop.
	 */
	protected void startBroadcastAsync(final InetAddress multicastAddress, final InetAddress networkAdapterIpAddress, final int port) {
		new Thread(new Runnable() {
			public void run() {
				startBroadcast(multicastAddress, networkAdapterIpAddress, port);
			}
		}).start();
	}

	/**
	 * Sends only to the single address given, despite the wider naming of the called method.
	 */
	protected void startBroadcast(InetAddress multicastAddress, InetAddress networkAdapterIpAddress, final int port) {
		startBroadcastForBroadcastAddress(multicastAddress, networkAdapterIpAddress, port);
	}

	protected void startBroadcastForBroadcastAddressAsync(final InetAddress broadcastAddress, final InetAddress knxInterfaceIpAddress, final int port) {
		new Thread(new Runnable() {
			public void run() {
				startBroadcastForBroadcastAddress(broadcastAddress, knxInterfaceIpAddress, port);
			}
		}).start();
	}

	protected void startBroadcastForBroadcastAddress(InetAddress broadcastAddress, InetAddress knxInterfaceIpAddress, int port) {
		try {
			// An unbound-port socket for sending; it is published to the field so stopSearching
			// can close it and end the loop through a send exception.
			DatagramSocket broadcastSocket = new DatagramSocket();

			synchronized (this) {
				this.broadcastSocket = broadcastSocket;
			}

			broadcastSocket.setSoTimeout(10000);

			byte[] message = createSearchForKnxGatewayMessage(knxInterfaceIpAddress);
			DatagramPacket searchDevicesPacket = new DatagramPacket(message, message.length, broadcastAddress, port);

			// Ends when stopSearching clears the flag; a send on the closed socket throws instead,
			// and that is caught and logged below.
			while (isListenerSocketOpened) {
				broadcastSocket.send(searchDevicesPacket);

				// ensure that there is a short break between 2 broadcasts
				try {
					// About one request per second; an interrupt is ignored and the loop
					// continues.
					Thread.sleep(1000);
				} catch (Exception ex) { }
			}
		} catch (Exception ex) {
			logError("An error occurred trying to find Devices", ex);
		}
	}

	protected byte[] createSearchForKnxGatewayMessage(InetAddress localNetworkIp) throws Exception {
		//06 10 (header size + protocol version)
		//02 01 (search request)
		//00 0E (total message size 14)
		//08 01 (endpoint structure length 8 + protocol)
		//local ip address bytes, followed by port 0E 57 (3671)

		byte[] address = localNetworkIp.getAddress();

		byte[] header = new byte[] { 0x06, 0x10, 0x02, 0x01, 0x00, 0x0E, 0x08, 0x01 };
		// copyOf pads with zeros to 8 + 2 + address length; the address bytes then fill from index
		// 8, and the port fills the last two bytes.
		byte[] message = Arrays.copyOf(header, header.length + 2 + address.length);
		message[message.length - 2] = 0x0E;
		message[message.length - 1] = 0x57;
		for(int i = 0; i < address.length; i++)
			message[header.length + i] = address[i];

		return message;
	}

	public void stopSearching() {
		// Cleared first so both loops stop. The receive thread sees the resulting "Socket closed"
		// exception and exits instead of restarting.
		isListenerSocketOpened = false;

		if(listenerSocket != null) {
			listenerSocket.close();
			listenerSocket = null;
		}

		if(broadcastSocket != null) {
			broadcastSocket.close();
			broadcastSocket = null;
		}

		// Cleared so a later search reports the same gateways again.
		discoveredGateways.clear();
	}

	/**
	 * Returns the first interface with an address whose text form exactly equals ipAddress, or
	 * null if there is none.
	 */
	protected NetworkInterface getNetworkInterfaceForIpAddress(String ipAddress) throws Exception {
		Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
		while(networkInterfaces.hasMoreElements()) {
			NetworkInterface ni = networkInterfaces.nextElement();

			Enumeration<InetAddress> addresses = ni.getInetAddresses();
			while (addresses.hasMoreElements()) {
				InetAddress address = addresses.nextElement();
				if (ipAddress.equals(address.getHostAddress()))
					return ni;
			}
		}

		return null;
	}

	protected boolean isSocketCloseException(Exception exception) {
		// Recognises a deliberate close only by the exception's message text.
		return (exception instanceof SocketException && "Socket closed".equals(exception.getMessage()));
	}

	/**
	 * Empty as written; a subclass can override this and logInfo to record messages.
	 */
	protected void logError(String logMessage, Exception e) {
	}

	protected void logInfo(String logMessage) {
	}

}
