/*
 * Turns a Calimero frame event into a KnxPacket. For link-layer data frames it reads source and
 * destination addresses. It drops one leading byte for confirmations, then splits off the first
 * remaining byte as payloadType and keeps the rest as payload.
 */
package de.jallator.knx;

import java.util.Arrays;

import tuwien.auto.calimero.FrameEvent;
import tuwien.auto.calimero.cemi.CEMI;
import tuwien.auto.calimero.cemi.CEMILData;

public class KnxFrameEventParser {

	public KnxPacket parseFrameEvent(String knxGatewayAddress, FrameEvent event, boolean isConfirmationMessage) {
		CEMI cemi = event.getFrame();
		byte[] payload = cemi.getPayload();
		// Stays -1 when no bytes remain; otherwise it is a signed byte, so 0x80 becomes -128.
		int payloadType = -1;
		String knxDestinationAddress = null;
		String knxSourceAddress = null;

		if(cemi instanceof CEMILData) {
			CEMILData data = (CEMILData)cemi;
			payload = data.getPayload();

			knxDestinationAddress = data.getDestination().toString();
			knxSourceAddress = data.getSource().toString();
		}

		// Example: a confirmation payload {0x11, 0x00, 0x80} loses 0x11, then gives type 0 and
		// payload {0x80}.
		if(isConfirmationMessage && payload.length > 0)
			payload = Arrays.copyOfRange(payload, 1, payload.length);

		if(payload.length > 0) {
			payloadType = payload[0];

			payload = Arrays.copyOfRange(payload, 1, payload.length);
		}

		return new KnxPacket(knxGatewayAddress, knxDestinationAddress, knxSourceAddress, isConfirmationMessage, payloadType, payload);
	}

}
