/*
 * Implements the chained XOR cipher used for TP-Link messages: each byte is XORed with the
 * previous ciphertext byte, starting from a fixed first key. encryptWithHeader prefixes a 4-byte
 * length, decryptWithHeader strips it, and decrypt reverses encrypt in place on the given array.
 */
package de.jallator.plugin.nativeconnector.tplink;

import java.nio.ByteBuffer;

public class TPLinkCrypto {
    public static byte[] encrypt(String inputString) {

        // getBytes uses the platform default charset.
        byte[] data = inputString.getBytes();

        byte firstKey = (byte)0xAB;
        byte key = firstKey;
        for (int i=0; i < data.length; i++) {
            data[i] = (byte)(data[i] ^ key);
            key = data[i];
        }

        return data;
    }

    public static byte[] encryptWithHeader(String inputString) {
        byte[] data = encrypt(inputString);

        // ByteBuffer is big-endian by default, so a 10-byte payload gets the header 00 00 00 0A
        // and a 14-byte result.
        byte[] header = ByteBuffer.allocate(4).putInt(data.length).array();
        byte[] dataWithHeader = new byte[header.length + data.length];
        for (int i = 0; i < dataWithHeader.length; i++) {
            dataWithHeader[i] = i < header.length ? header[i] : data[i - header.length];
        }

        return dataWithHeader;
    }

    public static byte[] decrypt(byte[] data) {
        byte firstKey = (byte)0xAB;
        byte key = firstKey;
        byte nextKey;
        for (int i=0; i < data.length; i++) {
            // The ciphertext byte is saved before it is overwritten, because the next key is the
            // ciphertext byte, not the plaintext.
            nextKey = data[i];
            data[i] = (byte) (data[i] ^ key);
            key = nextKey;
        }
        return data;
    }

    public static byte[] decryptWithHeader(byte[] input) {
        int headerSize = 0;
        // Input shorter than 4 bytes is decrypted whole, and the header's length value is never
        // checked.
        if (input.length >= 4) {
            headerSize = 4;
        }
        byte[] data = new byte[input.length - headerSize];
        for (int i=0; i < data.length; i++) {
            data[i] = input[i+headerSize];
        }
        return decrypt(data);
    }
}
