package Vendors.omni.utils;

import java.util.Arrays;
import java.util.Random;

/**
 * The CRC-16 that ends every frame to and from an Omni lock (CCITT: polynomial 0x1021, start
 * 0xFFFF), high byte first.
 */
public class CRCUtil {
    private static final Random random = new Random();

    /**
     * True when the last two bytes are the CRC-16 of the bytes before them.
     */
    public static boolean CheckCRC(byte[] frame) {
        if (frame.length < 2) {
            return false;
        }
        int crc = crc16(frame, frame.length - 2);
        return frame[frame.length - 2] == (byte) (crc >> 8) && frame[frame.length - 1] == (byte) crc;
    }

    private static int crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * Encodes a frame as the lock reads it: byte 1 becomes a random XOR key plus 0x32, every byte
     * after it is XORed with that key, and the CRC-16 of the encoded bytes is appended.
     */
    public static byte[] encode(byte[] plain) {
        byte key = (byte) random.nextInt(256);
        byte[] frame = Arrays.copyOf(plain, plain.length + 2);
        frame[1] = (byte) (key + 0x32);
        for (int i = 2; i < plain.length; i++) {
            frame[i] ^= key;
        }
        int crc = crc16(frame, plain.length);
        frame[plain.length] = (byte) (crc >> 8);
        frame[plain.length + 1] = (byte) crc;
        return frame;
    }
}
