package example;

import static org.robolectric.Shadows.shadowOf;

import BLEScanner.BLEScannerModule;
import BLEScanner.BLEScannerPackage;
import BLEScanner.Host;

import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.noke.nokemobilelibrary.NokeDeviceManagerService;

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
        Host.await(() -> shadowOf(application).getBoundServiceConnections().size() == 2);

        module.startBLEScanner(null);
        Host.advertise("NOKE3K", "D0:00:00:00:00:01", -60, new byte[] {2, 1, 6, 2, (byte) 0xFF, 2});
        Host.advertise("OmniLock", "D0:00:00:00:00:02", -60, new byte[32]);
        byte[] movatic = new byte[32];
        System.arraycopy(new byte[] {3, 3, (byte) 0xA2, 0x19, 27, (byte) 0xFF}, 0, movatic, 0, 6);
        movatic[17] = 1;
        movatic[29] = 0x0F;
        movatic[30] = (byte) 0xA0;
        Host.advertise(null, "D0:00:00:00:00:03", -60, movatic);
        Host.advertise("AXA:8C2B1A", "D0:00:00:00:00:04", -60, new byte[] {2, 1, 6});
        module.stopScanning();

        for (Map.Entry<String, Object> event : reactContext.getJSModule(RCTDeviceEventEmitter.class).events) {
            System.out.println(event.getKey() + " " + event.getValue());
        }
    }
}
