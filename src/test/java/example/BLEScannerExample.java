package example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import BLEScanner.BLEScannerModule;
import BLEScanner.BLEScannerPackage;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.noke.nokemobilelibrary.NokeDeviceManagerService;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the React Native host's part: takes the module from its package, lets Android bind the Noke
 * library's service, scans while one lock of each vendor advertises, and prints every event that
 * the module sends to JavaScript. Run it with: mvn -B test -Dtest=BLEScannerExample
 */
@RunWith(RobolectricTestRunner.class)
public class BLEScannerExample {
    @Test
    public void scanForLocks() throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        Intent nokeIntent = new Intent(application, NokeDeviceManagerService.class);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(nokeIntent, nokeIntent.getComponent(),
                Robolectric.setupService(NokeDeviceManagerService.class).onBind(nokeIntent));

        ReactApplicationContext reactContext = new ReactApplicationContext(application);
        BLEScannerModule module = (BLEScannerModule) new BLEScannerPackage().createNativeModules(reactContext).get(0);
        System.out.println("Module: " + module.getName());
        module.setupMovaticScanner();
        // The Noke scanner binds the service from a thread of its own; Android connects it on the main thread.
        while (shadowOf(application).getBoundServiceConnections().size() < 2) {
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();

        module.startBLEScanner(null);
        advertise("NOKE3K", "D0:00:00:00:00:01", new byte[] {2, 1, 6, 2, (byte) 0xFF, 2});
        advertise("OmniLock", "D0:00:00:00:00:02", new byte[32]);
        byte[] movatic = new byte[32];
        System.arraycopy(new byte[] {3, 3, (byte) 0xA2, 0x19, 27, (byte) 0xFF}, 0, movatic, 0, 6);
        movatic[17] = 1;
        movatic[29] = 0x0F;
        movatic[30] = (byte) 0xA0;
        advertise(null, "D0:00:00:00:00:03", movatic);
        advertise("AXA:8C2B1A", "D0:00:00:00:00:04", new byte[] {2, 1, 6});
        shadowOf(getMainLooper()).idle();
        module.stopScanning();

        for (Map.Entry<String, Object> event : reactContext.getJSModule(RCTDeviceEventEmitter.class).events) {
            System.out.println(event.getKey() + " " + event.getValue());
        }
    }

    /**
     * A lock's advertisement, as Android hands it to every running LE scan.
     */
    private static void advertise(String name, String mac, byte[] scanRecord) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice lock = adapter.getRemoteDevice(mac);
        shadowOf(lock).setName(name);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(lock, -60, scanRecord);
        }
    }
}
