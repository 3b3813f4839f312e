package Vendors.omni.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Commands to OBG1 locks. A frame is 0xFE, the key byte, the CKey, the command, the data length
 * and the data, encoded by CRCUtil.encode.
 */
public class CommandUtilOBG1 {
    private static byte[] command(byte cKey, int command, byte... data) {
        return CRCUtil.encode(ByteBuffer.allocate(5 + data.length)
                .put((byte) 0xFE).put((byte) 0).put(cKey).put((byte) command).put((byte) data.length).put(data)
                .array());
    }

    /**
     * Asks the lock for its key: the data is the test-lock flag and the lock's name.
     */
    public static byte[] getCRCKeyCommand(boolean testLock, String name) {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        return command((byte) 0, 0x11, ByteBuffer.allocate(1 + nameBytes.length)
                .put((byte) (testLock ? 1 : 0)).put(nameBytes).array());
    }

    /**
     * Opens the lock: the data is the user id and the time in seconds, four bytes each.
     */
    public static byte[] getCRCOpenCommand(int userId, byte key, long timestamp) {
        return command(key, 0x21, ByteBuffer.allocate(8).putInt(userId).putInt((int) timestamp).array());
    }

    public static byte[] getCRCOpenResCommand(byte key) {
        return command(key, 0x21, (byte) 0x00);
    }

    public static byte[] getCRCLockCommand(byte key) {
        return command(key, 0x22, (byte) 0x00);
    }

    public static byte[] getCRCLockStatusCommand(byte key) {
        return command(key, 0x31);
    }
}
