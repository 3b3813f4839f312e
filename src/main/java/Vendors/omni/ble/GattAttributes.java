package Vendors.omni.ble;

import java.util.UUID;

/**
 * GATT UUIDs of the Omni locks: the NEW set, and the OLD set that the newer OBL1 ("BleLock") uses.
 */
public class GattAttributes {
    public static final UUID NEW_UUID_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NEW_UUID_CHARACTERISTIC_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID NEW_UUID_CHARACTERISTIC_READ = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    public static final UUID OLD_UUID_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID OLD_UUID_CHARACTERISTIC_WRITE = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    public static final UUID OLD_UUID_CHARACTERISTIC_READ = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    // Client Characteristic Configuration, which switches notifications on
    public static final UUID UUID_NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
