/*
 * Stand-in for a KNXnet/IP gateway, a device that can't be had here (a plain replacement, not the device).
 * On UDP address:3671 it answers search requests with a search response, and serves one tunnelling
 * connection: connect, connection state, tunnelling requests acknowledged and confirmed, disconnect. It keeps
 * the group values written to it, answers a group read with the value held, and sends indications.
 * Run: main [address], then type "<group address> <hex value>" lines to send indications.
 */
package de.jallator.stubs.knx;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KnxGatewayStandIn implements Runnable {

    public static final int PORT = 3671;
    public static final String NAME = "KNX IP stand-in";
    public static final String KNX_ADDRESS = "1.1.0";
    public static final byte[] MAC = {0x00, 0x24, 0x6d, 0x01, 0x02, 0x03};
    public static final byte[] SERIAL = {0x00, (byte) 0xfa, 0x12, 0x34, 0x56, 0x78};

    private static final int SEARCH_REQUEST = 0x0201, SEARCH_RESPONSE = 0x0202;
    private static final int CONNECT_REQUEST = 0x0205, CONNECT_RESPONSE = 0x0206;
    private static final int CONNECTIONSTATE_REQUEST = 0x0207, CONNECTIONSTATE_RESPONSE = 0x0208;
    private static final int DISCONNECT_REQUEST = 0x0209, DISCONNECT_RESPONSE = 0x020A;
    private static final int TUNNELING_REQUEST = 0x0420, TUNNELING_ACK = 0x0421;
    private static final int CHANNEL = 1;

    private final DatagramSocket socket;
    private final InetAddress address;
    private final Map<Integer, byte[]> groupValues = new ConcurrentHashMap<>();
    /**
     * A client stays connected in this stub until it disconnects or another connect request
     * replaces it, however long it sends no connection state request; a KNXnet/IP gateway closes a
     * tunnel that goes 120 seconds without one.
     */
    private volatile SocketAddress client;
    private int sendSequence;

    public KnxGatewayStandIn(String address) throws IOException {
        this.address = InetAddress.getByName(address);
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(this.address, PORT));
    }

    public static void main(String[] args) throws Exception {
        KnxGatewayStandIn gateway = new KnxGatewayStandIn(args.length > 0 ? args[0] : "127.0.0.2");
        new Thread(gateway).start();
        System.out.println("KNX gateway stand-in on " + gateway.address.getHostAddress() + ":" + PORT);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2) {
                gateway.indicate(parseGroup(parts[0]), new java.math.BigInteger(parts[1], 16).toByteArray());
            }
        }
    }

    public void close() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                handle(Arrays.copyOf(buffer, packet.getLength()), packet.getSocketAddress());
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void handle(byte[] frame, SocketAddress sender) throws IOException {
        if (frame.length < 6 || frame[0] != 0x06 || frame[1] != 0x10) {
            return;
        }
        int service = word(frame, 2);
        switch (service) {
            case SEARCH_REQUEST:
                send(SEARCH_RESPONSE, endpoint(frame, 6, sender), hpai(), deviceDib(), new byte[] {6, 2, 2, 1, 4, 1});
                break;
            case CONNECT_REQUEST:
                client = endpoint(frame, 14, sender);
                sendSequence = 0;
                send(CONNECT_RESPONSE, endpoint(frame, 6, sender), new byte[] {CHANNEL, 0}, hpai(),
                        new byte[] {4, 4, (byte) 0x11, (byte) 0x0A});
                break;
            case CONNECTIONSTATE_REQUEST:
                send(CONNECTIONSTATE_RESPONSE, endpoint(frame, 8, sender), new byte[] {frame[6], (byte) (frame[6] == CHANNEL ? 0 : 0x21)});
                break;
            case DISCONNECT_REQUEST:
                send(DISCONNECT_RESPONSE, endpoint(frame, 8, sender), new byte[] {frame[6], 0});
                client = null;
                break;
            case TUNNELING_REQUEST:
                // This stub acknowledges every tunnelling request with status 0 and processes it
                // without checking its sequence counter, so a repeated request is acted on twice;
                // a KNXnet/IP gateway acknowledges a repeated counter again but drops the frame.
                send(TUNNELING_ACK, sender, new byte[] {4, frame[7], frame[8], 0});
                tunnelled(Arrays.copyOfRange(frame, 10, frame.length));
                break;
            default:
                break;
        }
    }

    /** An L_Data.req from the client: confirmed, then a group write is kept and a group read answered. */
    private void tunnelled(byte[] cemi) throws IOException {
        if ((cemi[0] & 0xff) != 0x11) {
            return;
        }
        byte[] confirmation = cemi.clone();
        confirmation[0] = 0x2E;
        tunnel(confirmation);

        int at = 2 + cemi[1];
        int group = word(cemi, at + 4);
        byte[] tpdu = Arrays.copyOfRange(cemi, at + 7, cemi.length);
        int apci = ((tpdu[0] & 0x03) << 2) | ((tpdu[1] & 0xC0) >> 6);
        if (apci == 2) { // GroupValue_Write: the value is the low 6 bits, or the bytes after the APCI
            groupValues.put(group, tpdu.length == 2 ? new byte[] {(byte) (tpdu[1] & 0x3F)} : Arrays.copyOfRange(tpdu, 2, tpdu.length));
        } else if (apci == 0 && groupValues.containsKey(group)) { // GroupValue_Read
            respond(group, 0x40, groupValues.get(group));
        }
    }

    /** Sends a GroupValue_Write indication of the value to the connected client. */
    public void indicate(int group, byte[] value) throws IOException {
        respond(group, 0x80, value);
    }

    private void respond(int group, int apci, byte[] value) throws IOException {
        ByteArrayOutputStream cemi = new ByteArrayOutputStream();
        cemi.write(new byte[] {0x29, 0, (byte) 0xBC, (byte) 0xE0, 0x11, 0x01, (byte) (group >> 8), (byte) group}, 0, 8);
        if (value.length == 1 && (value[0] & 0xC0) == 0) {
            cemi.write(1);
            cemi.write(0);
            cemi.write(apci | value[0]);
        } else {
            cemi.write(value.length + 1);
            cemi.write(0);
            cemi.write(apci);
            cemi.write(value, 0, value.length);
        }
        tunnel(cemi.toByteArray());
    }

    /**
     * Each request goes out only once in this stub, and the client's acknowledgement, which falls
     * to the default case in handle, is never awaited; a KNXnet/IP gateway waits for it, repeats
     * the request once, and closes the connection if none comes.
     */
    private synchronized void tunnel(byte[] cemi) throws IOException {
        if (client != null) {
            byte[] header = {4, CHANNEL, (byte) sendSequence++, 0};
            send(TUNNELING_REQUEST, client, header, cemi);
        }
    }

    private void send(int service, SocketAddress to, byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length = 6;
        for (byte[] part : parts) {
            length += part.length;
        }
        out.write(new byte[] {6, 0x10, (byte) (service >> 8), (byte) service, (byte) (length >> 8), (byte) length}, 0, 6);
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        byte[] data = out.toByteArray();
        socket.send(new DatagramPacket(data, data.length, to));
    }

    /** The HPAI at offset in the frame, or the sender when it is 0.0.0.0:0 (NAT). */
    private static SocketAddress endpoint(byte[] frame, int offset, SocketAddress sender) throws IOException {
        InetAddress host = InetAddress.getByAddress(Arrays.copyOfRange(frame, offset + 2, offset + 6));
        int port = word(frame, offset + 6);
        return host.isAnyLocalAddress() || port == 0 ? sender : new InetSocketAddress(host, port);
    }

    private byte[] hpai() {
        byte[] ip = address.getAddress();
        return new byte[] {8, 1, ip[0], ip[1], ip[2], ip[3], (byte) (PORT >> 8), (byte) PORT};
    }

    private static byte[] deviceDib() {
        byte[] dib = new byte[54];
        dib[0] = 54;
        dib[1] = 1;
        dib[2] = 2; // TP1
        dib[4] = 0x11; // individual address 1.1.0
        dib[5] = 0x00;
        System.arraycopy(SERIAL, 0, dib, 8, 6);
        dib[14] = (byte) 224; // routing multicast 224.0.23.12
        dib[17] = 12;
        dib[16] = 23;
        System.arraycopy(MAC, 0, dib, 18, 6);
        byte[] name = NAME.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        System.arraycopy(name, 0, dib, 24, name.length);
        return dib;
    }

    private static int word(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    /** "main/middle/sub" as the 16-bit group address. */
    public static int parseGroup(String group) {
        String[] parts = group.split("/");
        return (Integer.parseInt(parts[0]) << 11) | (Integer.parseInt(parts[1]) << 8) | Integer.parseInt(parts[2]);
    }
}
