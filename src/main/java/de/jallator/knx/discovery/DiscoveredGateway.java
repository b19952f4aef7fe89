/*
 * Holds what one KNXnet/IP search response reported about a gateway. It is filled through the
 * setters and read back by callers; the example's connect step uses only the IP address.
 */
package de.jallator.knx.discovery;

/**
 * A KNXnet/IP gateway as its search response describes it.
 */
public class DiscoveredGateway {

	protected String ipAddress;
	protected String macAddress;
	protected String knxAddress;
	protected String serialNumber;
	protected String name;

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getKnxAddress() {
		return knxAddress;
	}

	public void setKnxAddress(String knxAddress) {
		this.knxAddress = knxAddress;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		// Any field left unset prints as "null", since string concatenation turns a null reference
		// into that word.
		return name + " at " + ipAddress + " (KNX " + knxAddress + ", MAC " + macAddress + ", serial " + serialNumber + ")";
	}
}
