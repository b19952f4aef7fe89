/*
 * Wraps a Calimero KNXnet/IP tunneling link to one gateway. connect opens the link, directly or on
 * a background thread through connectAsync, and registers the inner link listener. Indication
 * frames are parsed into KnxPacket objects by the shared parser and passed to every registered
 * KnxListener. Link closure is reported to them through errorOccurred with the close reason.
 * sendRequest and sendData write to knxLink, so a successful connect must come first, because
 * knxLink is null until then and after disconnect.
 */
package de.jallator.knx;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tuwien.auto.calimero.CloseEvent;
import tuwien.auto.calimero.FrameEvent;
import tuwien.auto.calimero.GroupAddress;
import tuwien.auto.calimero.KNXAddress;
import tuwien.auto.calimero.Priority;
import tuwien.auto.calimero.knxnetip.KNXnetIPConnection;
import tuwien.auto.calimero.link.KNXNetworkLink;
import tuwien.auto.calimero.link.KNXNetworkLinkIP;
import tuwien.auto.calimero.link.NetworkLinkListener;
import tuwien.auto.calimero.link.medium.TPSettings;

public class KNXnetIP {

	protected String knxGatewayAddress;
	protected KNXNetworkLink knxLink;
	protected KnxFrameEventParser eventParser = new KnxFrameEventParser();

	/**
	 * Copy-on-write, so listeners can be added or removed while another thread is iterating the
	 * list to dispatch a frame.
	 */
	protected List<KnxListener> listeners = new CopyOnWriteArrayList<KnxListener>();


	public boolean isConnected() {
		return (knxLink != null) && knxLink.isOpen();
	}

	/**
	 * The listener, if non-null, is called on the new thread with (true, this, null) on success or
	 * (false, null, exception) on any failure from connect.
	 */
	public void connectAsync(final String knxGatewayAddress, final String networkAdapterAddress, final IAsyncListener<KNXnetIP> listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					connect(knxGatewayAddress, networkAdapterAddress);

					if(listener != null)
						listener.done(true, KNXnetIP.this, null);
				} catch (Exception e) {
					if(listener != null)
						listener.done(false, null, e);
				}
			}
		}).start();
	}

	protected void connect(String knxGatewayAddress, String networkAdapterAddress) throws Exception {
		this.knxGatewayAddress = knxGatewayAddress;

		// Port 0 lets the operating system choose a free local port on the given adapter address.
		InetSocketAddress localIp = new InetSocketAddress(networkAdapterAddress, 0);
		InetSocketAddress remoteIp = new InetSocketAddress(knxGatewayAddress, KNXnetIPConnection.DEFAULT_PORT);
		// Opens a tunneling connection with NAT use off and TP1 twisted-pair medium settings;
		// failures propagate to the caller.
		knxLink = new KNXNetworkLinkIP(KNXNetworkLinkIP.TUNNELING, localIp, remoteIp, false, TPSettings.TP1);

		// From here on, incoming frames and link closure reach listeners through
		// networkLinkListener.
		knxLink.addLinkListener(networkLinkListener);
	}

	/**
	 * Returns true only when an open link was closed; if the link is null or already closed, it is
	 * left as is and false is returned.
	 */
	public boolean disconnect() {
		boolean hasClosed = false;

		if(isConnected()) {
			knxLink.close();
			knxLink = null;

			hasClosed = true;
		}

		return hasClosed;
	}


	public void sendRequest(String knxGroupAddress) throws Exception {
		KNXAddress address = new GroupAddress(knxGroupAddress);

		// sendRequestWait blocks until the link finishes the send, so callers on a UI thread
		// should not call this directly.
		knxLink.sendRequestWait(address, Priority.NORMAL, new byte[]{0x00, 0x00});
	}

	public void sendData(String knxGroupAddress, byte[] payload) throws Exception {
		KNXAddress address = new GroupAddress(knxGroupAddress);

		// The payload bytes go to the link as given, with normal priority, blocking like
		// sendRequest.
		knxLink.sendRequestWait(address, Priority.NORMAL, payload);
	}


	public boolean addListener(KnxListener listener) {
		return listeners.add(listener);
	}

	public boolean removeListener(KnxListener listener) {
		return listeners.remove(listener);
	}

	/**
	 * Confirmation frames are dropped here, so packets from this class always carry
	 * isConfirmationMessage false.
	 */
	protected NetworkLinkListener networkLinkListener = new NetworkLinkListener() {
		@Override
		public void confirmation(FrameEvent e) {
		}

		@Override
		public void indication(FrameEvent e) {
			callKnxPacketReceivedListeners(e, false);
		}

		@Override
		public void linkClosed(CloseEvent e) {
			// Every close, whatever its cause, is delivered to listeners as an error carrying the
			// close reason text.
			callErrorOccurredListeners(e);
		}
	};

	protected void callKnxPacketReceivedListeners(FrameEvent e, boolean isConfirmationMessage) {
		// The stored gateway address is copied into each packet so listeners can tell which
		// connection it came from.
		KnxPacket packet = eventParser.parseFrameEvent(knxGatewayAddress, e, isConfirmationMessage);

		callKnxPacketReceivedListeners(packet);
	}

	protected void callKnxPacketReceivedListeners(KnxPacket packet) {
		for(KnxListener listener : listeners)
			listener.knxPacketReceived(this, packet);
	}

	protected void callErrorOccurredListeners(CloseEvent e) {
		for(KnxListener listener : listeners)
			listener.errorOccurred(this, e.getReason());
	}

}
