package BLEScanner;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.movatic.maintenance.MaintenanceApiServer;
import com.movatic.maintenance.MovaticRestClient;
import com.noke.nokemobilelibrary.NokeDeviceManagerService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The React Native host as BLEScannerExample joins it, and the air between the locks and the phone.
 */
public class Host {
    public final Application application = RuntimeEnvironment.getApplication();
    public final ReactApplicationContext reactContext = new ReactApplicationContext(application);
    public final BLEScannerModule module;

    public Host() throws InterruptedException {
        // LocalBroadcastManager is one per process; each test is a new app.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Intent nokeIntent = new Intent(application, NokeDeviceManagerService.class);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(nokeIntent, nokeIntent.getComponent(),
                Robolectric.setupService(NokeDeviceManagerService.class).onBind(nokeIntent));
        module = (BLEScannerModule) new BLEScannerPackage().createNativeModules(reactContext).get(0);
        module.setupMovaticScanner();
        await(() -> shadowOf(application).getBoundServiceConnections().size() == 2);
    }

    /**
     * The data of each event of that name that reached JavaScript.
     */
    public List<WritableMap> events(String name) {
        List<WritableMap> found = new ArrayList<>();
        for (Map.Entry<String, Object> event : reactContext.getJSModule(RCTDeviceEventEmitter.class).events) {
            if (event.getKey().equals(name)) {
                found.add((WritableMap) event.getValue());
            }
        }
        return found;
    }

    public List<Object> unlockStates() {
        List<Object> states = new ArrayList<>();
        for (WritableMap event : events("UpdateUnlockStateEvent")) {
            states.add(event.get("checkoutUIState"));
        }
        return states;
    }

    /**
     * The maintenance API stand-in on 127.0.0.1, with MovaticRestClient pointed at it.
     */
    public static MaintenanceApiServer maintenanceApi() throws IOException {
        MaintenanceApiServer server = new MaintenanceApiServer(0);
        MovaticRestClient.BASE_URL = "http://127.0.0.1:" + server.getPort() + "/";
        return server;
    }

    public static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * A lock's advertisement, handed to every running LE scan.
     */
    public static BluetoothDevice advertise(String name, String mac, int rssi, byte[] scanRecord) {
        BluetoothDevice lock = adapter().getRemoteDevice(mac);
        shadowOf(lock).setName(name);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            callback.onLeScan(lock, rssi, scanRecord);
        }
        idle();
        return lock;
    }

    /**
     * The last GATT connection the phone opened to the lock.
     */
    public static BluetoothGatt gatt(BluetoothDevice lock) {
        List<BluetoothGatt> gatts = shadowOf(lock).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /**
     * Makes the lock offer a service with these characteristics, each readable, writable and
     * notifying through a client configuration descriptor.
     */
    public static BluetoothGattService offer(BluetoothGatt gatt, UUID serviceUuid, UUID... characteristicUuids) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : characteristicUuids) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            characteristic.addDescriptor(new BluetoothGattDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        shadowOf(gatt).addDiscoverableService(service);
        return service;
    }

    /**
     * The lock notifies a new value of one of its characteristics.
     */
    public static void lockNotifies(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        idle();
    }

    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for work that other threads hand to it; at
     * most 10 s.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("Timed out waiting");
    }
}
