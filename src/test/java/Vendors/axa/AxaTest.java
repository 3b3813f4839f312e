package Vendors.axa;

import static BLEScanner.Host.advertise;
import static BLEScanner.Host.gatt;
import static BLEScanner.Host.offer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import BLEScanner.Host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric tests of the unlock path for eRL locks through BLEScannerModule. Each test starts
 * the scanner and advertises the lock so the module knows it by name. It then unlocks, has the
 * lock offer a service, and checks the reported unlock states and the bytes written over GATT.
 */
@RunWith(RobolectricTestRunner.class)
public class AxaTest {
    private static final String MAC = "D0:00:00:00:00:04";
    private static final String NAME = "AXA:8C2B1A";

    private Host host;
    private BluetoothDevice lock;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.module.startBLEScanner("axa");
        lock = advertise(NAME, MAC, -60, new byte[] {2, 1, 6});
    }

    /**
     * Unlocks the lock by its name, and the lock offers this service.
     */
    private BluetoothGatt unlockOffering(UUID service, UUID... characteristics) {
        // The name is given in lower case, so the lookup ignores case; an unknown name opens no
        // GATT at all.
        host.module.maintenanceUnlock(NAME.toLowerCase(), "", 10, "axa", "", "");
        BluetoothGatt gatt = gatt(lock);
        // The service is offered before the connection comes up, so the discovery that follows the
        // connect finds it.
        offer(gatt, service, characteristics);
        return gatt;
    }

    /**
     * Returns null when nothing has been written on this connection.
     */
    private static byte[] written(BluetoothGatt gatt) {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    @Test
    public void connectByNameOpenCloseAndDisconnect() {
        BluetoothGatt gatt = unlockOffering(eRLBikeLockService.ERL_SERVICE_UUID,
                eRLBikeLockService.RX_CHAR_UUID, eRLBikeLockService.TX_CHAR_UUID);
        shadowOf(gatt).notifyConnection(MAC);
        Host.idle();
        // Connecting reports state 6 and then 30; the last write is the notification-enable value
        // on TX's descriptor.
        assertEquals(List.of(6, 30), host.unlockStates());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, written(gatt));

        host.module.openAxaLock();
        // Open writes a single 0 byte to RX, and close writes a single 1 byte.
        assertArrayEquals(new byte[] {0}, written(gatt));
        host.module.closeAxaLock();
        assertArrayEquals(new byte[] {1}, written(gatt));
        host.module.disconnect();
        assertFalse(shadowOf(gatt).isConnected());

        // A new unlock after disconnect opens a fresh GATT, and it repeats the same two states.
        BluetoothGatt again = unlockOffering(eRLBikeLockService.ERL_SERVICE_UUID,
                eRLBikeLockService.RX_CHAR_UUID, eRLBikeLockService.TX_CHAR_UUID);
        shadowOf(again).notifyConnection(MAC);
        Host.idle();
        assertEquals(List.of(6, 30, 6, 30), host.unlockStates());
    }

    @Test
    public void anUnknownNameConnectsNothingAndOpenCloseNeedAConnection() {
        host.module.maintenanceUnlock("AXA:000000", "", 10, "axa", "", "");
        assertTrue(shadowOf(lock).getBluetoothGatts().isEmpty());
        // The failed lookup still reports state 6.
        assertEquals(List.of(6), host.unlockStates());

        BluetoothGatt gatt = unlockOffering(eRLBikeLockService.ERL_SERVICE_UUID,
                eRLBikeLockService.RX_CHAR_UUID, eRLBikeLockService.TX_CHAR_UUID);
        host.module.openAxaLock();
        host.module.closeAxaLock();
        // Before the connection is up, open and close write nothing.
        assertNull(written(gatt));

        shadowOf(gatt).notifyConnection(MAC);
        Host.idle();
        host.module.disconnect();
        host.module.openAxaLock();
        host.module.closeAxaLock();
        // After disconnect, open and close write nothing, so the descriptor write stays the
        // latest.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, written(gatt));
    }

    @Test
    public void aLockWithoutTheErlServiceIsDisconnected() {
        // The lock offers only an unrelated service, so the eRL lookup fails and the connection is
        // expected to drop.
        BluetoothGatt gatt = unlockOffering(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"));
        shadowOf(gatt).notifyConnection(MAC);
        Host.idle();
        assertFalse(shadowOf(gatt).isConnected());
    }
}
