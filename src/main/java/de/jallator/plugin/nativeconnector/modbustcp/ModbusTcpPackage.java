/*
 * Models one Modbus TCP frame and converts it to and from bytes. toByteArray writes transaction
 * number, protocol, length, unit address, function code and data in that order, with multi-byte
 * fields big-endian. fromByteArray reads the same layout back and takes everything after the eight
 * header bytes as data. ModbusClient builds packages for sending, and ModbusTcpClient parses
 * replies with fromByteArray.
 */
package de.jallator.plugin.nativeconnector.modbustcp;

import de.jallator.plugin.nativeconnector.modbustcp.utils.ByteArrayHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ModbusTcpPackage {

    /**
     * Unit address (0xFF) used when no unit address is given.
     */
    public static final int DEFAULT_ADDRESS = 255;

    /**
     * Protocol identifier given to every package built by the two data-taking constructors.
     */
    private static final byte[] MODBUSTCP_PROTOCOL = new byte[]{0x00, 0x00};
    private static final int NUM_BYTES_FUNCTION = 1;
    private static final int NUM_BYTES_NUMBER_FOLLOWING_BYTES = 2;
    private static final int NUM_BYTES_TRANSACTION_NUMBER = 2;
    private static final int NUM_BYTES_PROTOCOL = 2;
    private static final int NUM_BYTES_ADDRESS = 1;

    private int transactionNumber;    // TRANSACTION_NUMBER, 2 Bytes
    private byte[] protocol;    // PROTOCOL,           2
    private int address;    // ADDRESS,            1
    private int functionCode;    // MODBUS_FUNCTION,    1
    private byte[] data;    //Requested data

    public ModbusTcpPackage(int transactionNumber, int address, int functionCode, byte[] data) {
        this.transactionNumber = transactionNumber;
        this.protocol = MODBUSTCP_PROTOCOL;
        this.address = address;
        this.functionCode = functionCode;
        this.data = data;
    }

    public ModbusTcpPackage(int transactionNumber, int functionCode, byte[] data) {
        this.transactionNumber = transactionNumber;
        this.protocol = MODBUSTCP_PROTOCOL;
        this.address = DEFAULT_ADDRESS;
        this.functionCode = functionCode;
        this.data = data;
    }

    /**
     * Used by fromByteArray, which fills the fields through the setters; protocol is not set here.
     */
    public ModbusTcpPackage() {

    }

    public int getTransactionNumber() {
        // When the stored number equals 65535, the field itself is reset to 1 and 1 is returned,
        // so this getter changes state; any other value, including larger ones, is returned
        // unchanged.
        if (transactionNumber == Math.pow(2, 16) - 1) {
            transactionNumber = 1;
        }
        return transactionNumber;
    }

    public void setTransactionNumber(int transactionNumber) {
        this.transactionNumber = transactionNumber;
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public int getFunctionCode() {
        return functionCode;
    }

    public void setFunctionCode(int functionCode) {
        this.functionCode = functionCode;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] toByteArray() {
        byte[] transactionNoBytes;
        byte[] protocolBytes;
        byte addressBytes;
        byte functionBytes;
        byte[] inputBytes;
        byte[] numberFollowingBytes;
        ByteArrayOutputStream outputStream;

        // putShort keeps only the low 16 bits, so 65536 is written as 0x0000 and 70000 as 0x1170.
        transactionNoBytes = ByteBuffer.allocate(NUM_BYTES_TRANSACTION_NUMBER).putShort((short) transactionNumber).array();
        protocolBytes = protocol;
        // Only the low 8 bits of address and function code are written, so 255 becomes the single
        // byte 0xFF.
        addressBytes = (byte) address;
        functionBytes = (byte) functionCode;
        inputBytes = data;
        // The length field counts the bytes after itself: the address and function code (2) plus
        // the data. Four data bytes give a length of 6 and a 12-byte frame overall.
        numberFollowingBytes = ByteBuffer.allocate(NUM_BYTES_NUMBER_FOLLOWING_BYTES).putShort((short) (inputBytes.length + 2)).array();

        outputStream = new ByteArrayOutputStream();
        try {
            outputStream.write(transactionNoBytes);
            outputStream.write(protocolBytes);
            outputStream.write(numberFollowingBytes);
            outputStream.write(addressBytes);
            outputStream.write(functionBytes);
            outputStream.write(inputBytes);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return outputStream.toByteArray();
    }

    public static ModbusTcpPackage fromByteArray(byte[] packageAsByteArray) {
        ModbusTcpPackage modbusPackage = new ModbusTcpPackage();

        int offset = 0;

        modbusPackage.setTransactionNumber(ByteArrayHelper.extractToUINT16(packageAsByteArray, offset));
        // Skips the transaction, protocol and length fields together, moving the offset from 0 to
        // 6; the length value is never compared with the array size.
        offset += NUM_BYTES_TRANSACTION_NUMBER + NUM_BYTES_PROTOCOL + NUM_BYTES_NUMBER_FOLLOWING_BYTES;
        modbusPackage.setAddress(ByteArrayHelper.extractToUINT8(packageAsByteArray, offset));
        offset += NUM_BYTES_ADDRESS;
        modbusPackage.setFunctionCode(ByteArrayHelper.extractToUINT8(packageAsByteArray, offset));
        offset += NUM_BYTES_FUNCTION;
        // Data is everything from offset 8 to the end: a 12-byte reply yields 4 data bytes
        // starting at index 8.
        modbusPackage.setData(ByteArrayHelper.extractBytes(packageAsByteArray, packageAsByteArray.length - offset, offset));

        return modbusPackage;
    }
}
