/*
 * Holds a register request made of address bytes and a register count; toModbusRequest
 * concatenates them into the data part of a ModbusTcpPackage.
 */
package de.jallator.plugin.nativeconnector.modbustcp;

import java.nio.ByteBuffer;

public class RequestInfo {
    private int type;
    private byte[] address;
    private int numberRegisters;

    public RequestInfo(int type, byte[] address, int numberRegisters) {
        this.type = type;
        this.address = address;
        this.numberRegisters = numberRegisters;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public byte[] getAddress() {
        return address;
    }

    public void setAddress(byte[] address) {
        this.address = address;
    }

    public int getNumberRegisters() {
        return numberRegisters;
    }

    public void setNumberRegisters(int numberRegisters) {
        this.numberRegisters = numberRegisters;
    }

    public byte[] toModbusRequest() {
        byte[] numberRegisterBytes;
        numberRegisterBytes = ByteBuffer.allocate(2).putShort((short) numberRegisters).array();
        // The result is the address bytes as given, followed by the count as two big-endian bytes.
        // A 2-byte address with numberRegisters 2 gives 4 bytes ending 0x00 0x02; counts above
        // 65535 keep only their low 16 bits.
        return ByteBuffer.allocate(address.length + 2).put(address).put(numberRegisterBytes).array();
    }
}
