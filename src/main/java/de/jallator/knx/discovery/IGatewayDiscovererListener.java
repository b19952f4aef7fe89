/*
 * Callback that receives a gateway that a discovery search found and had not already reported in
 * that search.
 */
package de.jallator.knx.discovery;

public interface IGatewayDiscovererListener {

	void gatewayDiscovered(DiscoveredGateway discoveredGateway);

}
