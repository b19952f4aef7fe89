/*
 * Stand-in for a TP-Link Kasa plug or bulb, a device that can't be had here (a plain replacement): on <address>:9999,
 * TCP commands with a length header and UDP search requests without, both XOR-encrypted as TPLinkCrypto does. It keeps
 * its relay or light state and answers get_sysinfo, emeter get_realtime, set_relay_state and transition_light_state.
 * A search that reaches one stand-in is answered by every stand-in of the process, from its own address, as a
 * broadcast would be. Run: main <address> plug|bulb [<address> plug|bulb ...].
 */
package de.jallator.stubs.tplink;

import de.jallator.plugin.nativeconnector.tplink.TPLinkCrypto;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TPLinkDeviceStandIn {

    public static final int PORT = 9999;

    private static final List<TPLinkDeviceStandIn> ALL = new CopyOnWriteArrayList<>();

    private final String address;
    private final boolean bulb;
    private final ServerSocket tcp;
    private final DatagramSocket udp;
    private final JSONObject state = new JSONObject();

    public TPLinkDeviceStandIn(String address, boolean bulb) throws IOException, JSONException {
        this.address = address;
        this.bulb = bulb;
        if (bulb) {
            state.put("on_off", 0).put("hue", 0).put("saturation", 0).put("brightness", 100).put("color_temp", 2700);
        } else {
            state.put("relay_state", 0);
        }
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(address, PORT));
        udp = new DatagramSocket(new InetSocketAddress(address, PORT));
        ALL.add(this);
        thread(this::serveTcp);
        thread(this::serveUdp);
    }

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) {
            new TPLinkDeviceStandIn(args[i], args[i + 1].equals("bulb"));
            System.out.println("TP-Link " + args[i + 1] + " stand-in on " + args[i] + ":" + PORT);
        }
        Thread.currentThread().join();
    }

    private static void thread(Runnable body) {
        Thread thread = new Thread(body);
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops answering, as a device that was unplugged. */
    public void close() throws IOException {
        ALL.remove(this);
        tcp.close();
        udp.close();
    }

    public synchronized JSONObject getState() throws JSONException {
        return new JSONObject(state.toString());
    }

    private void serveTcp() {
        while (!tcp.isClosed()) {
            try (Socket socket = tcp.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] request = new byte[in.readInt()];
                in.readFully(request);
                String reply = answer(new String(TPLinkCrypto.decrypt(request)));
                OutputStream out = socket.getOutputStream();
                out.write(TPLinkCrypto.encryptWithHeader(reply));
                out.flush();
            } catch (IOException | JSONException e) {
                if (!tcp.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void serveUdp() {
        byte[] buffer = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String request = new String(TPLinkCrypto.decrypt(Arrays.copyOf(buffer, packet.getLength())));
                for (TPLinkDeviceStandIn device : ALL) {
                    byte[] reply = TPLinkCrypto.encrypt(device.answer(request));
                    device.udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException | JSONException e) {
                if (!udp.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private synchronized String answer(String command) throws JSONException {
        JSONObject request = new JSONObject(command);
        JSONObject reply = new JSONObject();
        JSONObject system = request.optJSONObject("system");
        if (system != null && system.has("get_sysinfo")) {
            JSONObject info = new JSONObject().put("alias", bulb ? "Stand-in bulb" : "Stand-in plug")
                    .put("model", bulb ? "LB130(EU)" : "HS110(EU)").put("deviceId", "STANDIN" + address.replace(".", ""))
                    .put("mac", "50:C7:BF:00:00:0" + address.charAt(address.length() - 1))
                    .put(bulb ? "mic_type" : "type", bulb ? "IOT.SMARTBULB" : "IOT.SMARTPLUGSWITCH");
            if (bulb) {
                info.put("light_state", new JSONObject(state.toString()));
            } else {
                info.put("relay_state", state.getInt("relay_state"));
            }
            reply.put("system", new JSONObject().put("get_sysinfo", info.put("err_code", 0)));
        }
        if (system != null && system.has("set_relay_state") && !bulb) {
            state.put("relay_state", system.getJSONObject("set_relay_state").getInt("state"));
            reply.put("system", new JSONObject().put("set_relay_state", new JSONObject().put("err_code", 0)));
        }
        // Any emeter request, whatever method it names, gets get_realtime back; a real plug
        // answers the method asked.
        if (request.has("emeter") && !bulb) {
            double power = state.getInt("relay_state") == 1 ? 42.5 : 0.0;
            reply.put("emeter", new JSONObject().put("get_realtime", new JSONObject().put("power", power).put("err_code", 0)));
        }
        JSONObject lighting = request.optJSONObject("smartlife.iot.smartbulb.lightingservice");
        if (lighting != null && bulb) {
            JSONObject change = lighting.getJSONObject("transition_light_state");
            for (Iterator<String> keys = change.keys(); keys.hasNext(); ) {
                String key = keys.next();
                state.put(key, change.get(key));
            }
            reply.put("smartlife.iot.smartbulb.lightingservice", new JSONObject()
                    .put("transition_light_state", new JSONObject(state.toString()).put("err_code", 0)));
        }
        return reply.toString();
    }
}
