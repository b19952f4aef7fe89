/*
 * Holds one parsed KNX frame with its addresses, payload type and payload, stamped with its
 * creation time. The constructor renders the payload as uppercase hex into parsedPacket. When no
 * destination address was supplied, it tries to read a group address from hex characters 24 to 27
 * of that string.
 */
package de.jallator.knx;

import java.util.Date;

public class KnxPacket {

	/**
	 * Maps a nibble value from 0 to 15 to its uppercase hex digit.
	 */
	final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

	protected String knxGatewayAddress;
	protected String destinationAddress;
	protected String sourceAddress;
	protected boolean isConfirmationMessage;
	protected int payloadType;
	protected byte[] payload;
	protected Date timestamp;

	/**
	 * Always replaced in the constructor by the hex form of the payload.
	 */
	protected String parsedPacket = "";


	public KnxPacket(String knxGatewayAddress, String destinationAddress, String sourceAddress, boolean isConfirmationMessage, int payloadType, byte[] payload) {
		this.knxGatewayAddress = knxGatewayAddress;
		this.destinationAddress = destinationAddress;
		this.sourceAddress = sourceAddress;
		this.isConfirmationMessage = isConfirmationMessage;
		this.payloadType = payloadType;
		this.payload = payload;
		this.timestamp = new Date();

		parseReceivedPacket(payload);
	}

	protected void parseReceivedPacket(byte[] payload) {
		//0      4      8      C      10     14     18     20
		//6 10 06 05 00 1B 10 2E 09 02 00 88 00 01 0E 00 00 00
		//6 10 06 05 00 1B 10 2E 09 02 00 B5 00 01 0E 00 00 00

		parsedPacket = bytesToHex(payload);

		// Needs at least 14 payload bytes (28 hex characters); the address comes from payload
		// bytes 12 and 13.
		if(this.destinationAddress == null && parsedPacket.length() >= 28) {
			String addressSubstring = parsedPacket.substring(24, 28);

			int[] addressArray = parseHexToDecimal(addressSubstring);
			// parseHexToDecimal always returns three values, so a failed parse would yield
			// "-1.-1.-1".
			if(addressArray != null && addressArray.length >= 3)
				this.destinationAddress = addressArray[0] + "." + addressArray[1] + "." + addressArray[2];
		}
	}

	/**
	 * Example: "0A01" gives 2561, which is 0000101000000001 in binary. The top bit is skipped,
	 * bits 1-4 give 1, bits 5-7 give 2 and bits 8-15 give 1, so the result is {1, 2, 1}.
	 */
	protected int[] parseHexToDecimal(String addressSubstring) {
		int[] result = new int[]{ -1, -1, -1 };
		try {
			int decimal = Integer.parseInt(addressSubstring, 16);
			String binaryString = Integer.toBinaryString(decimal);
			// Pads to 16 bits so the fixed substring positions line up with the bit fields.
			while(binaryString.length() < 16)
				binaryString = "0" + binaryString;

			int mainGroup = Integer.parseInt(binaryString.substring(1, 5), 2);
			int centralGroup = Integer.parseInt(binaryString.substring(5, 8), 2);
			int subGroup = Integer.parseInt(binaryString.substring(8, 16), 2);

			result = new int[]{ mainGroup, centralGroup, subGroup };
		}
		catch (Exception e) { }

		return result;
	}

	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			// Masking turns negative bytes into 0 to 255, so byte -1 becomes 0xFF and prints as
			// "FF".
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}


	public String getKnxGatewayAddress() {
		return knxGatewayAddress;
	}

	public String getDestinationAddress() {
		return destinationAddress;
	}

	public String getSourceAddress() {
		return sourceAddress;
	}

	public boolean isConfirmationMessage() {
		return isConfirmationMessage;
	}

	public int getPayloadType() {
		return payloadType;
	}

	/**
	 * Returns 0 for a null payload.
	 */
	public int getPayloadLength() {
		return payload != null ? payload.length : 0;
	}

	public byte[] getPayload() {
		return payload;
	}

	public String getParsedPacket() {
		return parsedPacket;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return "To " + destinationAddress + ": " + parsedPacket;
	}
}
