/*
 * Reads fixed-width integers out of a byte array at a byte offset, in ByteBuffer's default
 * big-endian order, and copies byte ranges; the unsigned reads widen and mask so the sign bit
 * counts as a value bit.
 */
package de.jallator.plugin.nativeconnector.modbustcp.utils;

import java.nio.ByteBuffer;

public class ByteArrayHelper {

    public static int extractToUINT8(byte[] input, int offset) {
        return input[offset] & 0xFF;
    }

    public static int extractToUINT16(byte[] input, int offset) {
        ByteBuffer wrapper = ByteBuffer.wrap(input);
        // Bytes FF FE at the offset read as 65534 here, while extractToSINT16 returns -2 for the
        // same bytes.
        return wrapper.getShort(offset) & 0xFFFF;
    }

    public static long extractToUINT32(byte[] input, int offset) {
        ByteBuffer wrapper = ByteBuffer.wrap(input);
        // Masked as a long so values above 0x7FFFFFFF stay positive, e.g. bytes FF FF FF FF give
        // 4294967295.
        return wrapper.getInt(offset) & 0xffffffffL;
    }

    public static int extractToSINT16(byte[] input, int offset) {
        ByteBuffer wrapper = ByteBuffer.wrap(input);
        return wrapper.getShort(offset);
    }

    public static int extractToSINT32(byte[] input, int offset) {
        ByteBuffer wrapper = ByteBuffer.wrap(input);
        return wrapper.getInt(offset);
    }

    public static byte[] extractBytes(byte[] input, int numberBytes, int offset) {
        byte[] data = new byte[numberBytes];
        for (int i = 0; i < numberBytes; i++) {
            // An offset plus count that runs past the end of input throws
            // ArrayIndexOutOfBoundsException.
            data[i] = input[i + offset];
        }
        return data;
    }
}
