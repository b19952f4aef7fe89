/*
 * Stand-in for the Modbus TCP servers of an SMA inverter (unit 3) and a VARTA battery (unit 255), devices that can't
 * be had here (a plain replacement): on 127.0.0.1:<port> it answers function 4 (read input registers) from the
 * registers that the app reads, and exception 2 for any other address. Run: main <port>.
 */
package de.jallator.stubs.modbus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class ModbusServerStandIn {

    public static final int SMA_UNIT = 3;
    public static final int VARTA_UNIT = 255;

    private final ServerSocket server;
    private final Map<Integer, Map<Integer, Integer>> registers = new HashMap<>();

    public ModbusServerStandIn(int port) throws IOException {
        // SMA: 30201 operation state 307 (ok), 30775 active power 1500 W, 30535 energy today 4200 Wh,
        // 30531 energy total 1234567 Wh, each two registers
        put(SMA_UNIT, 30201, 307L, 2);
        put(SMA_UNIT, 30775, 1500L, 2);
        put(SMA_UNIT, 30535, 4200L, 2);
        put(SMA_UNIT, 30531, 1234567L, 2);
        // VARTA, from 0x1066: state 5, active power -800 W, apparent power 900 VA, state of charge 76 %,
        // energy 123456 (two registers)
        put(VARTA_UNIT, 0x1066, 5L, 1);
        put(VARTA_UNIT, 0x1067, -800L & 0xFFFF, 1);
        put(VARTA_UNIT, 0x1068, 900L, 1);
        put(VARTA_UNIT, 0x1069, 76L, 1);
        put(VARTA_UNIT, 0x106A, 123456L, 2);
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        Thread thread = new Thread(this::serve);
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        new ModbusServerStandIn(Integer.parseInt(args[0]));
        System.out.println("Modbus TCP stand-in on 127.0.0.1:" + args[0]);
        Thread.currentThread().join();
    }

    public void stop() throws IOException {
        server.close();
    }

    /** Puts the value into count registers from the address, high word first. */
    public synchronized void put(int unit, int address, long value, int count) {
        Map<Integer, Integer> unitRegisters = registers.computeIfAbsent(unit, key -> new HashMap<>());
        for (int i = count - 1; i >= 0; i--) {
            unitRegisters.put(address + i, (int) (value & 0xFFFF));
            value >>= 16;
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                while (true) {
                    int transaction = in.readUnsignedShort();
                    in.readUnsignedShort();
                    byte[] body = new byte[in.readUnsignedShort()];
                    in.readFully(body);
                    out.write(answer(transaction, body));
                    out.flush();
                }
            } catch (IOException e) {
                // the client closed the connection
            }
        }
    }

    private synchronized byte[] answer(int transaction, byte[] request) throws IOException {
        int unit = request[0] & 0xFF;
        int function = request[1] & 0xFF;
        int address = ((request[2] & 0xFF) << 8) | (request[3] & 0xFF);
        int count = ((request[4] & 0xFF) << 8) | (request[5] & 0xFF);
        Map<Integer, Integer> unitRegisters = registers.get(unit);
        boolean known = function == 4 && unitRegisters != null;
        for (int i = 0; known && i < count; i++) {
            known = unitRegisters.containsKey(address + i);
        }
        java.io.ByteArrayOutputStream reply = new java.io.ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(reply);
        data.writeShort(transaction);
        data.writeShort(0);
        if (!known) {
            data.writeShort(3);
            data.writeByte(unit);
            data.writeByte(function | 0x80);
            // Exception code 2 is answered for every failure, including a function other than 4.
            // Modbus answers an unsupported function with code 1 and a count above 125 with code
            // 3.
            data.writeByte(2);
        } else {
            data.writeShort(3 + 2 * count);
            data.writeByte(unit);
            data.writeByte(function);
            data.writeByte(2 * count);
            for (int i = 0; i < count; i++) {
                data.writeShort(unitRegisters.get(address + i));
            }
        }
        return reply.toByteArray();
    }
}
