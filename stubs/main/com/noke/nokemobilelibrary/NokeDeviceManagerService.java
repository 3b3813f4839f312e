// Stand-in for the Noke mobile library's service: it finds Noke locks with the Bluetooth LE scan
// and connects to them; the lock itself is played by NokeDevice.
package com.noke.nokemobilelibrary;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class NokeDeviceManagerService extends Service {
    private final IBinder binder = new LocalBinder();
    private final Map<String, NokeDevice> nokeDevices = new HashMap<>();
    private boolean allowAllDevices = false;
    private BluetoothAdapter bluetoothAdapter;
    NokeServiceListener listener;

    public class LocalBinder extends Binder {
        public NokeDeviceManagerService getService(int mode) {
            return NokeDeviceManagerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerNokeListener(NokeServiceListener listener) {
        this.listener = listener;
    }

    public void setAllowAllDevices(boolean allowAllDevices) {
        this.allowAllDevices = allowAllDevices;
    }

    public boolean initialize() {
        bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        return bluetoothAdapter != null;
    }

    public void addNokeDevice(NokeDevice noke) {
        nokeDevices.put(noke.getMac(), noke);
    }

    public void startScanningForNokeDevices() {
        bluetoothAdapter.startLeScan(scanCallback);
    }

    public void stopScanning() {
        bluetoothAdapter.stopLeScan(scanCallback);
    }

    public void connectToNoke(NokeDevice noke) {
        noke.service = this;
        listener.onNokeConnecting(noke);
        noke.session = UUID.randomUUID().toString().replace("-", "");
        listener.onNokeConnected(noke);
    }

    public void uploadData() {
        // The stand-in keeps no lock activity, so there is nothing to upload.
        listener.onDataUploaded(0, "Nothing to upload");
    }

    /**
     * A Noke lock advertises a name starting with "NOKE", and its lock state as the first byte of
     * its manufacturer data (AD type 0xFF).
     */
    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String name = device.getName();
            if (name == null || !name.toUpperCase().startsWith("NOKE")) {
                return;
            }
            NokeDevice noke = nokeDevices.get(device.getAddress());
            if (noke == null) {
                if (!allowAllDevices) {
                    return;
                }
                noke = new NokeDevice(name, device.getAddress());
            }
            for (int i = 0; i + 2 < scanRecord.length && scanRecord[i] != 0; i += (scanRecord[i] & 0xFF) + 1) {
                if (scanRecord[i + 1] == (byte) 0xFF) {
                    noke.lockState = scanRecord[i + 2];
                }
            }
            listener.onNokeDiscovered(noke);
        }
    };
}
