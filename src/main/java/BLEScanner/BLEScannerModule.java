/*
 * A React Native module that creates one scanner per lock vendor, passes start, stop, unlock and
 * AXA lock commands from JavaScript to those scanners, and sends their results back to JavaScript
 * as device events. Scanners report each reading through deviceScanned, which keeps one ScanRecord
 * per MAC address in scans and then emits a DeviceFoundEvent. setupMovaticScanner must run before
 * startBLEScanner, maintenanceUnlock or stopScanning, because those call the scanner fields
 * directly; only the AXA lock methods and sendCheckoutErrorEvent test for null first.
 */
package BLEScanner;

import Vendors.axa.AxaScanner;
import Vendors.movatic.MovaticScanner;
import Vendors.noke.NokeScanner;
import Vendors.omni.OmniScanner;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.noke.nokemobilelibrary.NokeDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BLEScannerModule extends ReactContextBaseJavaModule {
    public String TAG = "BLEScannerModule";
    public String token;

    public ReactApplicationContext reactContext;
    public OmniScanner omniScanner;
    public NokeScanner nokeScanner;
    public AxaScanner axaScanner;

    /**
     * Set to this in the constructor and handed to the scanners, so they receive the same instance
     * that JavaScript calls into.
     */
    public BLEScannerModule bleScannerModule;
    public MovaticScanner movaticScanner;
    /**
     * Holds one entry per device MAC, compared case-insensitively; deviceScanned either updates an
     * entry or appends one, and getScans exposes this same list.
     */
    public ArrayList<ScanRecord> scans;

    public BLEScannerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        Log.d(TAG, "start scanners");
        scans = new ArrayList();
        this.reactContext = reactContext;
        bleScannerModule = this;
    }

    @Override
    public String getName() {
        // JavaScript finds the module through NativeModules under this name.
        return "BLEScanner";
    }

    @Override
    public boolean canOverrideExistingModule() {
        // Returning true lets this module replace another native module already registered as
        // "BLEScanner".
        return true;
    }

    @Override
    public @Nullable
    Map<String, Object> getConstants() {
        // The map is left empty, so the module exports no constants to JavaScript.
        final Map<String, Object> constants = new HashMap<>();
        return constants;
    }

    @ReactMethod
    public void setupMovaticScanner() {
        // Despite the method name, this builds all four vendor scanners and gives each one this
        // module and the React context; calling it again replaces every scanner with a new
        // instance.
        nokeScanner = new NokeScanner(bleScannerModule, getReactApplicationContext());
        omniScanner = new OmniScanner(reactContext, bleScannerModule);
        axaScanner = new AxaScanner(this, reactContext);
        nokeScanner.onCreate();

        movaticScanner = new MovaticScanner(reactContext, bleScannerModule);
    }


    //Starts every scanner when no platform is given, otherwise only the named one
    @ReactMethod
    public void startBLEScanner(String platform) {
        // Names are matched case-insensitively, so "NOKE" starts the Noke scanner, while a name
        // that matches none of the four vendors starts nothing.
        if (platform == null) {
            nokeScanner.startScan();
            omniScanner.startScan();
            movaticScanner.start();
            axaScanner.startScan();
        } else {
            if (platform.equalsIgnoreCase("noke")) {
                nokeScanner.startScan();
            } else if (platform.equalsIgnoreCase("omni")) {
                omniScanner.startScan();
            } else if (platform.equalsIgnoreCase("movatic")) {
                movaticScanner.start();
            } else if (platform.equalsIgnoreCase("axa")) {
                axaScanner.startScan();
            }
        }
    }

    //Hands a maintenance unlock to the scanner of the given model
    @ReactMethod
    public void maintenanceUnlock(String mac, String serialNumber, int connectionTimeOutSeconds, String model, String auth, String userKey) {
        // model must not be null, and a model outside the four vendors does nothing. Each vendor
        // takes a different subset of the arguments: Omni gets only the MAC, while AXA gets the
        // serial number first and an empty string as its last argument.
        if (model.equalsIgnoreCase("noke")) {
            nokeScanner.maintenanceUnlock(mac, auth, userKey);
        } else if (model.equalsIgnoreCase("omni")) {
            omniScanner.maintenanceUnlock(mac);
        } else if (model.equalsIgnoreCase("movatic")) {
            movaticScanner.maintenanceUnlock(mac, auth, userKey);
        } else if (model.equalsIgnoreCase("axa")) {
             axaScanner.maintenanceUnlock(serialNumber, mac, userKey, auth, "");
        }
    }

    @ReactMethod
    public void stopScanning() {
        // Stops all four scanners whether or not each one was started.
        nokeScanner.stopScan();
        omniScanner.stopScan();
        movaticScanner.stop();
        axaScanner.stopScan();
    }

    //Records a scan reported as a NokeDevice
    public void deviceScanned(NokeDevice device, int RSSI, int voltage, boolean locked, byte[] scanRecord, String vendor) {
        Log.d("BLE Scanner", "device scanned");
        boolean match = false;

        // Linear search through scans by MAC address; only the first match is updated, which is
        // enough because new records are added only when no match exists.
        for (ScanRecord entry : scans) {
            if (entry.getDeviceMac().equalsIgnoreCase(device.getMac())) {
                match = true;

                entry.update(device, voltage, scanRecord, locked, RSSI, vendor);

                break;
            }
        }

        if (!match) {
            scans.add(new ScanRecord(device, locked, voltage, RSSI, scanRecord, vendor));
        }

        // These keys make up the DeviceFoundEvent payload that JavaScript receives for each scan,
        // new or repeated.
        WritableMap scan_result = Arguments.createMap();
        scan_result.putString("macAddress", device.getMac());
        scan_result.putInt("rssi", RSSI);
        scan_result.putInt("voltage", voltage);
        scan_result.putBoolean("locked", locked);
        scan_result.putString("vendor", vendor);

        sendDeviceFoundEvent(scan_result);
    }

    //Records a scan reported as a BluetoothDevice; AXA locks are reported by name
    public void deviceScanned(BluetoothDevice device, int RSSI, int voltage, boolean locked, byte[] scanRecord, String vendor) {
        Log.d("BLE Scanner", "device scanned");
        boolean match = false;

        for (ScanRecord entry : scans) {
            // Matching uses the Bluetooth address, even for AXA, whose event reports the name
            // instead.
            if (entry.getDeviceMac().equalsIgnoreCase(device.getAddress())) {
                match = true;

                entry.update(device, voltage, scanRecord, locked, RSSI, vendor);

                break;
            }
        }

        if (!match) {
            scans.add(new ScanRecord(device, locked, voltage, RSSI, scanRecord, vendor));
        }

        WritableMap scan_result = Arguments.createMap();
        // For AXA the "macAddress" sent to JavaScript is the device name. A lock with address
        // AA:BB and name X1 is stored under AA:BB in scans but reported as X1.
        if (vendor.equalsIgnoreCase("axa")) {
            scan_result.putString("macAddress", device.getName());
        }else{
            scan_result.putString("macAddress", device.getAddress());
        }

        scan_result.putInt("rssi", RSSI);
        scan_result.putInt("voltage", voltage);
        scan_result.putBoolean("locked", locked);
        scan_result.putString("vendor", vendor);

        sendDeviceFoundEvent(scan_result);
    }

    /**
     * Returns the live list, not a copy, so callers see later scans and any change they make
     * affects the matching in deviceScanned.
     */
    public ArrayList<ScanRecord> getScans() {
        return scans;
    }

    @ReactMethod
    public void openAxaLock() {

        // If setupMovaticScanner has not run, the call does nothing and gives no error.
        if (axaScanner != null) {
            axaScanner.openLock();
        }
    }
    @ReactMethod
    public void closeAxaLock() {

        if (axaScanner != null) {
            axaScanner.closeLock();
        }
    }

    @ReactMethod
    public void disconnect() {
        Log.d("AXA", "React called disconnect.");
        if (axaScanner != null) {
            axaScanner.disconnect();
        }
    }


    //Event Emitters
    //Sends the scanned device to React
    public void sendDeviceFoundEvent(@Nullable WritableMap params) {
        Log.d(TAG, "Sending device found event.");
        // Emits through React Native's device event emitter, so JavaScript listeners subscribe by
        // the name "DeviceFoundEvent".
        this.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("DeviceFoundEvent", params);
    }

    //Sends a lock pin state event to React
    public void sendLockPinStateEvent(@Nullable WritableMap params) {
        Log.d(TAG, "Sending unlock error.");
        this.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("LockPinEvent", params);
    }

    //Sends the unlock state to React
    public void updateUnlockSequence(@Nullable WritableMap params) {
        Log.d(TAG, "updating unlock sequence");
        this.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("UpdateUnlockStateEvent", params);
    }

    //Sends a checkout error event to React
    public void sendCheckoutErrorEvent(@Nullable WritableMap params) {
        Log.d(TAG, "sending checkout error event");
        // An event sent while reactContext is null is dropped without an error.
        if (reactContext != null) {
            this.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("CheckoutErrorEvent", params);
        }
    }

    public void sendVoltageReadEvent(@Nullable WritableMap params) {
        Log.d(TAG, "Sending voltage read event.");
        this.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("VoltageReadEvent", params);
    }

    public void sendChargeStateReadEvent(@Nullable WritableMap params) {
        Log.d(TAG, "Sending voltage read event.");
        this.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("ChargeStateReadEvent", params);
    }
}
