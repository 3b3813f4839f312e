/*
 * Tests the Omni unlock flow against a lock simulated with Robolectric's Bluetooth shadows. The
 * connect helper runs its steps in a fixed order: it scans, advertises the lock, starts the
 * unlock, offers the lock's GATT service and then reports the connection. After that, each test
 * reads the phone's last write through lastCommand, which checks the CRC and undoes the XOR, and
 * answers with CRC-encoded notifications. The tests choose the lock variant by name, service UUIDs
 * and one scan-record byte. They assert the command bytes written and the unlock states the Host
 * recorded.
 */
package Vendors.omni;

import static BLEScanner.Host.advertise;
import static BLEScanner.Host.gatt;
import static BLEScanner.Host.lockNotifies;
import static BLEScanner.Host.offer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import BLEScanner.Host;
import Vendors.omni.ble.GattAttributes;
import Vendors.omni.utils.CRCUtil;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OmniTest {
    /**
     * The key the simulated lock hands out in its key reply; later writes must carry it.
     */
    private static final byte KEY = 0x5A;
    private static final String MAC = "D0:00:00:00:00:02";

    private BluetoothGatt gattOfLock;
    private BluetoothGattCharacteristic notifying;

    /**
     * What the phone last wrote to the lock, its bytes after byte 1 XORed back with the frame's key.
     */
    private byte[] lastCommand() {
        byte[] frame = shadowOf(gattOfLock).getLatestWrittenBytes();
        // A frame that fails the CRC fails the test here, before any bytes are decoded.
        assertTrue(CRCUtil.CheckCRC(frame));
        byte[] plain = frame.clone();
        // The loop stops before the last two bytes, so the CRC stays as sent, as do bytes 0 and 1.
        for (int i = 2; i < frame.length - 2; i++) {
            // The XOR key is byte 1 minus 0x32. For example, byte 1 of 0x40 gives key 0x0E, and
            // byte 1 of 0x32 gives key 0, which leaves the bytes unchanged.
            plain[i] ^= (byte) (frame[1] - 0x32);
        }
        return plain;
    }

    /**
     * Finds the lock by an Omni scan, starts the unlock and lets the lock connect, offering its
     * service.
     */
    private Host connect(String name, byte[] scanRecord, UUID service, UUID write, UUID read) throws Exception {
        Host host = new Host();
        // The scanner has to be running before advertise so that the scan sees the lock, and
        // maintenanceUnlock can only find a MAC that was scanned.
        host.module.startBLEScanner("omni");
        BluetoothDevice lock = advertise(name, MAC, -60, scanRecord);
        host.module.maintenanceUnlock(MAC, "", 10, "omni", "", "");
        // The GATT is looked up only after maintenanceUnlock, the call that makes the module
        // connect to the lock.
        gattOfLock = gatt(lock);
        // The service is offered before the connection is reported, so it is there when the module
        // looks for it; the read characteristic is kept to send notifications on.
        notifying = offer(gattOfLock, service, write, read).getCharacteristic(read);
        shadowOf(lock).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Runs the queued callbacks, so the module's first write, the key request, has happened by
        // the time connect returns.
        Host.idle();
        return host;
    }

    @Test
    public void obg1UnlockOpensWithTheLocksKey() throws Exception {
        Host host = connect("OmniLock", new byte[32], GattAttributes.NEW_UUID_SERVICE,
                GattAttributes.NEW_UUID_CHARACTERISTIC_WRITE, GattAttributes.NEW_UUID_CHARACTERISTIC_READ);
        byte[] keyRequest = lastCommand();
        // In this frame layout the command sits at byte 3 and the lock's name follows from byte 6;
        // "OmniLock" fills exactly the 8 bytes read.
        assertEquals(0x11, keyRequest[3]);
        assertEquals("OmniLock", new String(keyRequest, 6, 8, StandardCharsets.US_ASCII));

        // Byte 4 is the payload length; here it is 1, which covers the single KEY byte after it.
        lockNotifies(gattOfLock, notifying, CRCUtil.encode(new byte[] {(byte) 0xFE, 0, 0, 0x11, 1, KEY}));
        byte[] open = lastCommand();
        assertEquals(0x21, open[3]);
        // The open command carries the lock's key in byte 2, where the key request had 0.
        assertEquals(KEY, open[2]);

        // Only the lock's own 0x21 reply moves this lock from state 6 to 8.
        lockNotifies(gattOfLock, notifying, CRCUtil.encode(new byte[] {(byte) 0xFE, 0, KEY, 0x21, 5, 0, 0x65, 0x43, 0x21, 0x00}));
        assertEquals(List.of(6, 8), host.unlockStates());
    }

    /**
     * The OBL1 lock answers the key request, and the open command carries its key.
     */
    private void obl1KeyReply() {
        // This layout puts the command four bytes later than the OBG1 frames, at byte 7, with the
        // key at byte 6.
        assertEquals(0x11, lastCommand()[7]);
        lockNotifies(gattOfLock, notifying, CRCUtil.encode(new byte[] {(byte) 0xFE, 0, 0, 0, 0, 1, 0, 0x11, 1, KEY}));
        byte[] open = lastCommand();
        assertEquals(0x21, open[7]);
        assertEquals(KEY, open[6]);
    }

    @Test
    public void newerObl1UnlockEndsWithTheOpenWrite() throws Exception {
        byte[] obl1 = new byte[32];
        // Setting byte 30 of an otherwise zero scan record is what selects this variant, under the
        // older service UUIDs and the name "BleLock".
        obl1[30] = 1;
        Host host = connect("BleLock", obl1, GattAttributes.OLD_UUID_SERVICE,
                GattAttributes.OLD_UUID_CHARACTERISTIC_WRITE, GattAttributes.OLD_UUID_CHARACTERISTIC_READ);
        obl1KeyReply();
        // This variant reaches state 8 from the open write alone, with no reply from the lock.
        assertEquals(List.of(6, 8), host.unlockStates());
    }

    @Test
    public void olderObl1UnlockEndsWithTheLocksOpenReply() throws Exception {
        byte[] obl1 = new byte[32];
        obl1[29] = 1;
        Host host = connect("OmniLock", obl1, GattAttributes.NEW_UUID_SERVICE,
                GattAttributes.NEW_UUID_CHARACTERISTIC_WRITE, GattAttributes.NEW_UUID_CHARACTERISTIC_READ);
        obl1KeyReply();
        // Unlike the byte-30 variant, setting byte 29 leaves the flow at state 6 until the lock's
        // 0x21 reply below arrives.
        assertEquals(List.of(6), host.unlockStates());
        lockNotifies(gattOfLock, notifying, CRCUtil.encode(new byte[] {(byte) 0xFE, 0, 0, 0, 0, 1, KEY, 0x21, 1, 0}));
        assertEquals(List.of(6, 8), host.unlockStates());
    }

    @Test
    public void aMacNoScanFoundEndsTheUnlockWithAnOmniError() throws Exception {
        Host host = new Host();
        host.module.startBLEScanner("omni");
        host.module.maintenanceUnlock(MAC, "", 10, "omni", "", "");
        // No lock was advertised, so the unlock fails at once; the event is asserted without
        // idling.
        assertEquals(List.of(Map.of("vendor", "omni")), host.events("CheckoutErrorEvent"));
    }

    @Test
    public void aStatus133DropClosesTheConnectionAndConnectsAgain() throws Exception {
        connect("OmniLock", new byte[32], GattAttributes.NEW_UUID_SERVICE,
                GattAttributes.NEW_UUID_CHARACTERISTIC_WRITE, GattAttributes.NEW_UUID_CHARACTERISTIC_READ);
        // The shadow's callback is called directly with status 133 and a disconnect.
        shadowOf(gattOfLock).getGattCallback().onConnectionStateChange(gattOfLock, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(gattOfLock).isClosed());
        // A second GATT on the device shows the module connected again after closing the first.
        assertEquals(2, shadowOf(gattOfLock.getDevice()).getBluetoothGatts().size());
    }

    @Test
    public void crcUtilChecksTheLastTwoBytes() {
        byte[] frame = Arrays.copyOf("123456789".getBytes(StandardCharsets.US_ASCII), 11);
        // 0x29 then 0xB1 is the CRC this check accepts for the nine ASCII digits; flipping one bit
        // of byte 4 below must make it fail.
        frame[9] = 0x29;
        frame[10] = (byte) 0xB1;
        assertTrue(CRCUtil.CheckCRC(frame));
        frame[4] ^= 0x01;
        assertFalse(CRCUtil.CheckCRC(frame));
    }

    @Test
    public void repliesThatRunPastThePacketOrFailTheCrcLeaveTheFlowWhereItWas() throws Exception {
        Host host = connect("OmniLock", new byte[32], GattAttributes.NEW_UUID_SERVICE,
                GattAttributes.NEW_UUID_CHARACTERISTIC_WRITE, GattAttributes.NEW_UUID_CHARACTERISTIC_READ);
        // A length of 9 runs past the one key byte that follows, so the reply is ignored and the
        // last write is still the key request.
        lockNotifies(gattOfLock, notifying, CRCUtil.encode(new byte[] {(byte) 0xFE, 0, 0, 0x11, 9, KEY}));
        assertEquals(0x11, lastCommand()[3]);

        byte[] damaged = CRCUtil.encode(new byte[] {(byte) 0xFE, 0, 0, 0x11, 1, KEY});
        // Flipping a bit of the last CRC byte makes the frame fail its check, so it too is
        // dropped.
        damaged[damaged.length - 1] ^= 0x01;
        lockNotifies(gattOfLock, notifying, damaged);
        assertEquals(0x11, lastCommand()[3]);

        lockNotifies(gattOfLock, notifying, CRCUtil.encode(new byte[] {(byte) 0xFE, 0, 0, 0x11, 1, KEY}));
        assertEquals(0x21, lastCommand()[3]);
        // Only state 6 is reached here, since this OBG1 lock has not sent its 0x21 reply.
        assertEquals(List.of(6), host.unlockStates());
    }
}
