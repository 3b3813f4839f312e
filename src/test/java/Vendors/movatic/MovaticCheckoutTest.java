/*
 * Robolectric tests of the maintenance unlock through MovaticBLE. A local MaintenanceApiServer
 * stands in for the HTTP side, and the phone's GATT client runs against a Robolectric lock. Each
 * test starts an unlock, then answers reads of the lock's characteristics or drops the connection.
 * It checks the written code, the JavaScript events and whether the client is closed. await is
 * needed wherever the HTTP reply arrives on another thread.
 */
package Vendors.movatic;

import static BLEScanner.Host.adapter;
import static BLEScanner.Host.await;
import static BLEScanner.Host.gatt;
import static BLEScanner.Host.offer;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import BLEScanner.Host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.movatic.maintenance.MaintenanceApiServer;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MovaticCheckoutTest {
    private static final String MAC = "D0:00:00:00:00:03";

    /**
     * Started before the Host in each test and stopped afterwards, so no test sees another's
     * server.
     */
    private MaintenanceApiServer server;
    private Host host;
    private BluetoothDevice lock;
    /**
     * Set by unlock: the latest GATT client to the lock and the service it offers.
     */
    private BluetoothGatt gattOfLock;
    private BluetoothGattService a2b;

    @Before
    public void setUp() throws Exception {
        server = Host.maintenanceApi();
        host = new Host();
        lock = adapter().getRemoteDevice(MAC);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads MovaticBLE's private UUID fields by name, so renaming one breaks these tests.
     */
    private static UUID uuid(String name) {
        return ReflectionHelpers.getStaticField(MovaticBLE.class, name);
    }

    /**
     * Starts the unlock, and the lock connects offering its a2b service.
     */
    private void unlock(String password) {
        // The MAC is given in lower case and still matches; the password decides whether the
        // server accepts.
        host.module.maintenanceUnlock(MAC.toLowerCase(), "", 10, "movatic", "tech@example.com", password);
        gattOfLock = gatt(lock);
        a2b = offer(gattOfLock, uuid("a2bService"), uuid("messageCountCharacteristic"), uuid("aesWriteCharacteristic"),
                uuid("buttonCharacteristic"), uuid("voltageCharacteristic"), uuid("chargeStateCharacteristic"));
        // Raises the connected callback, which starts discovery of the service offered just
        // before.
        shadowOf(lock).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        Host.idle();
    }

    /**
     * The lock answers a read of one of its characteristics.
     */
    private void lockAnswers(String characteristic, byte[] value) {
        BluetoothGattCharacteristic read = a2b.getCharacteristic(uuid(characteristic));
        read.setValue(value);
        // Delivers a read callback as if the lock had answered with this value.
        shadowOf(gattOfLock).readIncomingCharacteristic(read);
        Host.idle();
    }

    @Test
    public void unlockWritesTheServersCodeAndReportsTheLocksReadings() throws Exception {
        unlock("secret");
        // The count is read little-endian from four bytes, so {7,0,0,0} is 7, and the server's
        // code depends on both the MAC and 7.
        lockAnswers("messageCountCharacteristic", new byte[] {7, 0, 0, 0});
        // Read little-endian, 0x3C then 0x0F gives 0x0F3C, which is 3900.
        lockAnswers("voltageCharacteristic", new byte[] {0x3C, 0x0F});
        lockAnswers("chargeStateCharacteristic", new byte[] {1});
        // Waits for state 7, which comes only after the server's reply and the write.
        await(() -> host.unlockStates().contains(7));

        assertArrayEquals(MovaticBLE.hexStringToByteArray(MaintenanceApiServer.movaticCode(MAC, 7)),
                a2b.getCharacteristic(uuid("aesWriteCharacteristic")).getValue());
        assertEquals(List.of(6, 7), host.unlockStates());
        assertEquals(List.of(Map.of("voltage", 3900)), host.events("VoltageReadEvent"));
        assertEquals(List.of(Map.of("charging", true)), host.events("ChargeStateReadEvent"));

        // The 5 s timeout passes without an error, since the client was already closed after the
        // code was written.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(host.events("CheckoutErrorEvent").isEmpty());
        assertTrue(shadowOf(gattOfLock).isClosed());
    }

    @Test
    public void aReleasedLockDisconnectingEndsTheCheckoutWithoutAnError() throws Exception {
        unlock("secret");
        lockAnswers("messageCountCharacteristic", new byte[] {7, 0, 0, 0});
        await(() -> host.unlockStates().contains(7));
        // Once state 7 is reached, a disconnect counts as the end of the checkout, not a failure.
        shadowOf(lock).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        Host.idle();

        assertTrue(host.events("CheckoutErrorEvent").isEmpty());
        assertTrue(shadowOf(gattOfLock).isClosed());
    }

    @Test
    public void aShortMessageCountIsSentAsZero() throws Exception {
        unlock("secret");
        // A one-byte count is not read; the code for count 0 is written instead.
        lockAnswers("messageCountCharacteristic", new byte[] {7});
        await(() -> host.unlockStates().contains(7));

        assertArrayEquals(MovaticBLE.hexStringToByteArray(MaintenanceApiServer.movaticCode(MAC, 0)),
                shadowOf(gattOfLock).getLatestWrittenBytes());
    }

    @Test
    public void aShortVoltageSendsNoVoltageAndTheChargeStateIsStillRead() throws Exception {
        unlock("secret");
        lockAnswers("messageCountCharacteristic", new byte[] {7, 0, 0, 0});
        // With one voltage byte, no VoltageReadEvent is sent, but the chain goes on to read the
        // charge state, where 0 means not charging.
        lockAnswers("voltageCharacteristic", new byte[] {0x3C});
        lockAnswers("chargeStateCharacteristic", new byte[] {0});
        await(() -> host.unlockStates().contains(7));

        assertTrue(host.events("VoltageReadEvent").isEmpty());
        assertEquals(List.of(Map.of("charging", false)), host.events("ChargeStateReadEvent"));
    }

    @Test
    public void anUnlockCodeIsWrittenOnlyIf32HexDigitsAndTheLockIsConnected() {
        // Used directly, with no unlock in progress.
        MovaticBLE movaticBLE = new MovaticBLE(host.application, host.module);
        // A valid 32-digit code is refused while there is no connection.
        assertFalse(movaticBLE.fireSolenoid("0123456789abcdef0123456789abcdef"));
        movaticBLE.connectToBluetoothDevice(lock);
        offer(gatt(lock), uuid("a2bService"), uuid("aesWriteCharacteristic"));
        movaticBLE.discoverServices();

        // A 16-digit code is refused even once connected, and nothing is written.
        assertFalse(movaticBLE.fireSolenoid("0123456789abcdef"));
        assertNull(shadowOf(gatt(lock)).getLatestWrittenBytes());
    }

    @Test
    public void aDisconnectAndATimeOutReachJavaScript() {
        unlock("secret");
        // A disconnect before state 7 is reported as an error.
        shadowOf(lock).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        Host.idle();
        assertEquals(1, host.events("CheckoutErrorEvent").size());

        // The first connect timing out is reported, and one more connect is tried.
        host.module.maintenanceUnlock(MAC, "", 10, "movatic", "tech@example.com", "secret");
        // After 20 s the first timeout is reported while the client stays open for the retry; 20 s
        // later it is closed.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(2, host.events("CheckoutErrorEvent").size());
        assertFalse(shadowOf(gatt(lock)).isClosed());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(shadowOf(gatt(lock)).isClosed());
    }

    @Test
    public void status133DropsReconnectOnceAndThenReachJavaScript() {
        host.module.maintenanceUnlock(MAC, "", 10, "movatic", "tech@example.com", "secret");
        for (int drop = 0; drop < 3; drop++) {
            BluetoothGatt dropped = gatt(lock);
            // Status 133 on a disconnect; each pass takes the latest client, the one the previous
            // drop made.
            shadowOf(dropped).getGattCallback().onConnectionStateChange(dropped, 133, BluetoothProfile.STATE_DISCONNECTED);
            Host.idle();
        }
        // Three clients in all, with one error reported.
        assertEquals(3, shadowOf(lock).getBluetoothGatts().size());
        assertEquals(1, host.events("CheckoutErrorEvent").size());
    }

    @Test
    public void theServerRefusingTheCredentialsLeavesNoAesWrite() throws Exception {
        // The server refuses an empty password, so no code is written.
        unlock("");
        lockAnswers("messageCountCharacteristic", new byte[] {7, 0, 0, 0});
        // The only outward sign of the refusal is this log line, so the test waits for it.
        await(() -> ShadowLog.getLogsForTag("MOVATIC CHECKOUT").stream().anyMatch(log -> log.msg.equals("ON FAILURE")));

        assertNull(shadowOf(gattOfLock).getLatestWrittenBytes());
        // Only the starting state 6 is reported.
        assertEquals(List.of(6), host.unlockStates());
    }
}
