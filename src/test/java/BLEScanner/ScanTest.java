/*
 * Robolectric tests of the scanning side of BLEScannerModule. Each test builds a fresh Host and
 * starts one scanner or all of them. It then feeds adverts to every registered LE callback and
 * checks the DeviceFoundEvent data that reaches JavaScript, the module's scan records and which LE
 * callbacks stay registered.
 */
package BLEScanner;

import static BLEScanner.Host.adapter;
import static BLEScanner.Host.advertise;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.react.bridge.WritableMap;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Advert bytes that the Noke scanner is expected to report as locked.
     */
    private static final byte[] NOKE_LOCKED = {2, 1, 6, 2, (byte) 0xFF, 2};

    /**
     * A Movatic advert of 35 bytes, its 16-bit UUID list before or after its manufacturer data: pin
     * inserted (byte 17) and 4000 (0x0FA0) at bytes 29-30.
     */
    static byte[] movaticAdvert(boolean uuidsFirst) {
        byte[] record = new byte[35];
        // The 4-byte UUID list sits at 0 or at 31, and the manufacturer-data header (length 30,
        // type 0xFF) follows it or leads the record.
        System.arraycopy(new byte[] {3, 3, (byte) 0xA2, 0x19}, 0, record, uuidsFirst ? 0 : 31, 4);
        record[uuidsFirst ? 4 : 0] = 30;
        record[uuidsFirst ? 5 : 1] = (byte) 0xFF;
        record[17] = 1;
        record[29] = 0x0F;
        record[30] = (byte) 0xA0;
        return record;
    }

    /**
     * Builds the exact map expected in a DeviceFoundEvent, so a missing or extra key fails the
     * test.
     */
    private static Map<String, Object> found(String mac, int rssi, int voltage, boolean locked, String vendor) {
        return Map.of("macAddress", mac, "rssi", rssi, "voltage", voltage, "locked", locked, "vendor", vendor);
    }

    @Test
    public void scanFindsALockOfEachVendorAndStopScanningStopsAll() throws Exception {
        Host host = new Host();
        // A null name starts every scanner.
        host.module.startBLEScanner(null);
        advertise("NOKE3K", "D0:00:00:00:00:01", -60, NOKE_LOCKED);
        advertise("OmniLock", "D0:00:00:00:00:02", -61, new byte[32]);
        advertise(null, "D0:00:00:00:00:03", -62, movaticAdvert(true));
        advertise("AXA:8C2B1A", "D0:00:00:00:00:04", -63, new byte[] {2, 1, 6});

        // Reports arrive in advert order. The first lock is reported with rssi 0, not its
        // advertised -60. The last one has its name, not its MAC, in the macAddress field.
        assertEquals(List.of(found("D0:00:00:00:00:01", 0, 0, true, "Noke"),
                found("D0:00:00:00:00:02", -61, 0, false, "Omni"),
                found("D0:00:00:00:00:03", -62, 4000, true, "Movatic"),
                found("AXA:8C2B1A", -63, 0, false, "Axa")), host.events("DeviceFoundEvent"));
        // One scan record per advertised address.
        assertEquals(4, host.module.getScans().size());

        host.module.stopScanning();
        // stopScanning unregisters every LE callback, not just one scanner's.
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void aRepeatedMacKeepsOneRecord() throws Exception {
        Host host = new Host();
        host.module.startBLEScanner("omni");
        advertise("OmniLock", "D0:00:00:00:00:02", -70, new byte[32]);
        advertise("OmniLock", "D0:00:00:00:00:02", -50, new byte[32]);

        // The second advert of the same MAC is still reported, but it updates the existing record
        // to the newer RSSI of -50.
        assertEquals(2, host.events("DeviceFoundEvent").size());
        assertEquals(1, host.module.getScans().size());
        assertEquals(-50, host.module.getScans().get(0).getRSSI());
    }

    @Test
    public void aNameStartsOnlyThatScannerAndAnUnknownNameNone() throws Exception {
        Host host = new Host();
        // The count from Host setup is the baseline, so a callback added by an unknown name would
        // show up as a difference.
        int scanning = shadowOf(adapter()).getLeScanCallbacks().size();
        host.module.startBLEScanner("Bikes");
        assertEquals(scanning, shadowOf(adapter()).getLeScanCallbacks().size());

        // Upper case works here, just as lower case does in the other tests.
        host.module.startBLEScanner("AXA");
        advertise("OmniLock", "D0:00:00:00:00:02", -60, new byte[32]);
        // The name matches in lower case with a dash, and it is reported as the address.
        advertise("axa-8c2b1a", "D0:00:00:00:00:04", -60, new byte[] {2, 1, 6});
        List<WritableMap> found = host.events("DeviceFoundEvent");
        assertEquals(1, found.size());
        assertEquals("axa-8c2b1a", found.get(0).get("macAddress"));
    }

    @Test
    public void movaticAdvertsAreParsedInEitherOrderAndWeakOrPartialOnesDropped() throws Exception {
        Host host = new Host();
        host.module.startBLEScanner("movatic");
        // With the UUID list after the manufacturer data, the reading still parses to voltage 4000
        // and locked.
        advertise(null, "D0:00:00:00:00:03", -60, movaticAdvert(false));
        // Too short for the voltage and pin bytes, so it is reported with zeros and unlocked
        // rather than dropped.
        advertise(null, "D0:00:00:00:00:05", -60, new byte[] {3, 3, (byte) 0xA2, 0x19, 2, (byte) 0xFF, 1});
        // RSSI -120 is below the accepted strength, so nothing is reported.
        advertise(null, "D0:00:00:00:00:06", -120, movaticAdvert(true));
        // The UUID list reads A3 19 instead of A2 19, so this advert is not recognised.
        advertise(null, "D0:00:00:00:00:07", -60, new byte[] {2, (byte) 0xFF, 1, 3, 3, (byte) 0xA3, 0x19});

        assertEquals(List.of(found("D0:00:00:00:00:03", -60, 4000, true, "Movatic"),
                found("D0:00:00:00:00:05", -60, 0, false, "Movatic")), host.events("DeviceFoundEvent"));
    }

    @Test
    public void movaticTimesOutAfterThreeWindowsAndFollowsTheScanBroadcasts() throws Exception {
        Host host = new Host();
        host.module.startBLEScanner("movatic");
        // No error at 23 s; the timeout error arrives by 24 s, after which adverts are ignored.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(23));
        assertTrue(host.events("CheckoutErrorEvent").isEmpty());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, host.events("CheckoutErrorEvent").size());
        advertise(null, "D0:00:00:00:00:03", -60, movaticAdvert(true));
        assertTrue(host.events("DeviceFoundEvent").isEmpty());

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(host.application);
        // The resume broadcast restarts the scan after the timeout.
        broadcasts.sendBroadcast(new Intent("com.movatic.userapp.blescanner.RESUME_SCANNING"));
        Host.idle();
        advertise(null, "D0:00:00:00:00:03", -60, movaticAdvert(true));
        assertEquals(1, host.events("DeviceFoundEvent").size());
        // The stop broadcast, which is under another action prefix, stops it again.
        broadcasts.sendBroadcast(new Intent("com.a2bbikeshare.userapp.blescanner.SCAN_STOP"));
        Host.idle();
        advertise(null, "D0:00:00:00:00:03", -60, movaticAdvert(true));
        assertEquals(1, host.events("DeviceFoundEvent").size());
    }

    @Test
    public void stopScanningAfterOneVendorThenNokeScansAgain() throws Exception {
        Host host = new Host();
        host.module.startBLEScanner("omni");
        // After stopScanning, a Noke advert finds no callback, even though only the Omni scanner
        // had been started.
        host.module.stopScanning();
        advertise("NOKE3K", "D0:00:00:00:00:01", -60, NOKE_LOCKED);
        assertTrue(host.events("DeviceFoundEvent").isEmpty());

        host.module.startBLEScanner("noke");
        advertise("NOKE3K", "D0:00:00:00:00:01", -60, NOKE_LOCKED);
        assertEquals(1, host.events("DeviceFoundEvent").size());
    }
}
