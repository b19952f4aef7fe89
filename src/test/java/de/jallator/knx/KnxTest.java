/*
 * Runs the KNX library against a KnxGatewayStandIn that each test starts on its own thread
 * beforehand and closes afterwards, so no test sees another's gateway. It checks gateway
 * discovery, a tunnel connection carrying a group write and read, and a connection attempt to an
 * address without a gateway. Answers from the library's threads are pushed into blocking queues
 * and polled with timeouts, so a missing answer fails a test rather than hanging it.
 */
package de.jallator.knx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.jallator.knx.discovery.DiscoveredGateway;
import de.jallator.knx.discovery.KnxGatewayDiscoverer;
import de.jallator.stubs.knx.KnxGatewayStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The KNX library against the gateway stand-in on 127.0.0.2:3671. */
public class KnxTest {

    private KnxGatewayStandIn gateway;

    @Before
    public void startGateway() throws Exception {
        gateway = new KnxGatewayStandIn("127.0.0.2");
        // Run on a separate thread so the gateway serves while the test thread drives the client.
        new Thread(gateway).start();
    }

    @After
    public void stopGateway() {
        gateway.close();
    }

    @Test
    public void discoversTheGatewayOnce() throws Exception {
        BlockingQueue<DiscoveredGateway> found = new LinkedBlockingQueue<>();
        KnxGatewayDiscoverer discoverer = new KnxGatewayDiscoverer();
        // The queue collects each gateway the search reports, so the test can poll for it with a
        // timeout.
        discoverer.startSearchAsync("127.0.0.2", 3671, "127.0.0.1", 5, found::add);

        DiscoveredGateway gateway = found.poll(10, TimeUnit.SECONDS);
        assertNotNull(gateway);
        assertEquals("127.0.0.2", gateway.getIpAddress());
        assertEquals("00:24:6d:01:02:03", gateway.getMacAddress().toLowerCase());
        assertEquals("1.1.0", gateway.getKnxAddress());
        assertEquals(KnxGatewayStandIn.NAME, gateway.getName());
        assertNotNull(gateway.getSerialNumber());
        // the search is sent again each second, but the same gateway is reported once
        assertNull(found.poll(2500, TimeUnit.MILLISECONDS));
        discoverer.stopSearching();
    }

    @Test
    public void writesAndReadsAGroupValueThroughATunnel() throws Exception {
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        KNXnetIP knx = new KNXnetIP();
        // Success delivers the KNXnetIP itself, as assertSame checks, and failure delivers the
        // exception; both go into one queue so a single poll sees either.
        knx.connectAsync("127.0.0.2", "127.0.0.1", (success, result, ex) -> events.add(success ? result : ex));
        assertSame(knx, events.poll(15, TimeUnit.SECONDS));
        assertTrue(knx.isConnected());
        knx.addListener(new KnxListener() {
            @Override
            public void knxPacketReceived(KNXnetIP sender, KnxPacket packet) {
                events.add(packet);
            }

            @Override
            public void errorOccurred(KNXnetIP sender, String message) {
                events.add(message);
            }
        });

        knx.sendData("1/0/1", new byte[] {0x00, (byte) 0x81});
        knx.sendRequest("1/0/1");
        // The first event must be the reply to the read request; an error message arriving first
        // makes this cast throw.
        KnxPacket packet = (KnxPacket) events.poll(5, TimeUnit.SECONDS);
        assertEquals("1/0/1", packet.getDestinationAddress());
        assertEquals("1.1.1", packet.getSourceAddress());
        assertEquals("127.0.0.2", packet.getKnxGatewayAddress());
        assertEquals(0, packet.getPayloadType());
        assertArrayEquals(new byte[] {0x41}, packet.getPayload());

        // disconnect answers true only for an open tunnel: the second call finds it closed and
        // answers false.
        assertTrue(knx.disconnect());
        assertFalse(knx.isConnected());
        assertFalse(knx.disconnect());
    }

    @Test
    public void reportsAGatewayThatDoesNotAnswer() throws Exception {
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        new KNXnetIP().connectAsync("127.0.0.3", "127.0.0.1", (success, result, ex) -> events.add(success ? result : ex));
        // With no gateway on this address, the callback has to deliver an Exception within 20 s.
        assertTrue(events.poll(20, TimeUnit.SECONDS) instanceof Exception);
    }
}
