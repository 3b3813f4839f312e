/*
 * Tests the maintenance unlock of a Noke lock against a local maintenance API server. Each test
 * starts from the same setup: a fresh server and Host, a scanner started for "noke", and one
 * advertised Noke lock whose NokeDevice is taken from the module's first scan. The tests then
 * check three things: which commands reach that device, whether a session is opened, and how many
 * CheckoutErrorEvent events the module emits for good and bad replies.
 */
package Vendors.noke;

import static BLEScanner.Host.advertise;
import static BLEScanner.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import BLEScanner.Host;

import com.movatic.maintenance.MaintenanceApiServer;
import com.noke.nokemobilelibrary.NokeDevice;
import com.noke.nokemobilelibrary.NokeServiceListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NokeUnlockTest {
    private static final String MAC = "D0:00:00:00:00:01";

    private MaintenanceApiServer server;
    private Host host;
    private NokeDevice lock;

    @Before
    public void setUp() throws Exception {
        server = Host.maintenanceApi();
        host = new Host();
        host.module.startBLEScanner("noke");
        advertise("NOKE3K", MAC, -60, new byte[] {2, 1, 6, 2, (byte) 0xFF, 2});
        // The advertise call just before this produces the only scan, so index 0 is the lock at
        // MAC; later assertions read its session and commands from this same object.
        lock = host.module.getScans().get(0).getNokeDevice();
    }

    @After
    public void tearDown() {
        // Each test gets its own server from setUp, so stopping it here keeps it from outliving
        // the test.
        server.stop();
    }

    @Test
    public void unlockSendsTheServersCommandsForTheSessionToTheLock() throws Exception {
        // The MAC is passed in lower case while the lock advertised it in upper case, so the
        // commands assertion below holds only if the module matches MACs regardless of case.
        host.module.maintenanceUnlock(MAC.toLowerCase(), "", 10, "noke", "tech@example.com", "secret");
        await(() -> host.unlockStates().contains(8));

        // The expected list is built from the session the lock holds after the unlock, so it
        // matches only if the module used the server's reply for that very session.
        assertEquals(MaintenanceApiServer.nokeCommands(MAC, lock.getSession()), lock.getCommands());
        assertTrue(host.events("CheckoutErrorEvent").isEmpty());
    }

    @Test
    public void badRepliesSendNoCommandsAndAnUnknownMacConnectsNothing() throws Exception {
        host.module.maintenanceUnlock("D0:00:00:00:00:09", "", 10, "noke", "tech@example.com", "secret");
        // This MAC was never advertised; idling lets any queued work run, and the scanned lock
        // still has no session.
        Host.idle();
        assertNull(lock.getSession());

        // Three malformed replies: a message with no status, status 200 with no message, and
        // status 400 with a message; each counts as one error, giving 3.
        host.module.nokeScanner.checkoutResponseReceived(new JSONObject().put("message", "0a1b"));
        host.module.nokeScanner.checkoutResponseReceived(new JSONObject().put("status", 200));
        host.module.nokeScanner.checkoutResponseReceived(new JSONObject().put("status", 400).put("message", "0a1b"));
        assertEquals(3, host.events("CheckoutErrorEvent").size());
        assertNull(lock.getCommands());
    }

    @Test
    public void aFailedCallOrALockThatDisconnectedMeanwhileEndsInAnError() throws Exception {
        // An empty last argument is expected to yield exactly one CheckoutErrorEvent.
        host.module.maintenanceUnlock(MAC, "", 10, "noke", "tech@example.com", "");
        await(() -> host.events("CheckoutErrorEvent").size() == 1);

        host.module.maintenanceUnlock(MAC, "", 10, "noke", "tech@example.com", "secret");
        // The module's private library listener is read by reflection so the test can play the
        // library's disconnect callback while the second unlock is under way.
        NokeServiceListener library = ReflectionHelpers.getField(host.module.nokeScanner, "mNokeServiceListener");
        library.onNokeDisconnected(lock);
        // The count is 2 because the event from the first call is still in the list.
        await(() -> host.events("CheckoutErrorEvent").size() == 2);
        assertNull(lock.getCommands());
    }
}
