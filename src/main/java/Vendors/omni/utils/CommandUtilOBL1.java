package Vendors.omni.utils;

import java.nio.ByteBuffer;

/**
 * Commands to OBL1 locks. A frame is 0xFE, the key byte, the user id in four bytes, the CKey, the
 * command, the data length and the data, encoded by CRCUtil.encode.
 */
public class CommandUtilOBL1 {
    private static byte[] command(int userId, byte cKey, int command, byte... data) {
        return CRCUtil.encode(ByteBuffer.allocate(9 + data.length)
                .put((byte) 0xFE).put((byte) 0).putInt(userId).put(cKey).put((byte) command).put((byte) data.length).put(data)
                .array());
    }

    /**
     * Asks the lock for its key: the data is the test-lock flag.
     */
    public static byte[] getCRCKeyCommand(int userId, byte key, boolean testLock) {
        return command(userId, key, 0x11, (byte) (testLock ? 1 : 0));
    }

    public static byte[] getCRCOpenCommand(int userId, byte key) {
        return command(userId, key, 0x21);
    }

    public static byte[] getCRCLockCommand(int userId, byte key) {
        return command(userId, key, 0x22, (byte) 0x00);
    }

    public static byte[] getCRCLockStatusCommand(int userId, byte key) {
        return command(userId, key, 0x31);
    }
}
