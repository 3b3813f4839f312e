package Vendors.omni.ble;

import android.bluetooth.BluetoothDevice;

/**
 * A device seen by the scan, with the signal strength it was seen at.
 */
public class BLEDevice {
    private final BluetoothDevice device;
    private final int rssi;

    public BLEDevice(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
